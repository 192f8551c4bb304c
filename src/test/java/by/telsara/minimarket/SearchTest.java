/*
 * Exercises the numeric keypad on the search tab. Typed digits build an id in the entry field, and
 * the OK button's background shows whether that id is a known good. Del removes one digit and a
 * long press clears the entry. OK on a known id starts the good's view screen and empties the
 * entry.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static final int[] KEYS = {R.id.btnSearch0, R.id.btnSearch1, R.id.btnSearch2, R.id.btnSearch3, R.id.btnSearch4,
            R.id.btnSearch5, R.id.btnSearch6, R.id.btnSearch7, R.id.btnSearch8, R.id.btnSearch9};

    MainActivity activity;

    void type(String digits) {
        // Each digit maps to its key by its offset from '0', so '7' picks KEYS[7]. Only digits are
        // valid input.
        for (char d : digits.toCharArray()) activity.findViewById(KEYS[d - '0']).performClick();
    }

    int okColour() {
        // Compares the drawable resource that the background was built from, which Robolectric
        // records.
        return shadowOf(activity.findViewById(R.id.btnSearchOK).getBackground()).getCreatedFromResId();
    }

    String entry() {
        return ((EditText) activity.findViewById(R.id.etSearchIDNum)).getText().toString();
    }

    @Test
    public void keypadFindsAGoodById() {
        AppSQLData db = GroupsTest.db();
        String id = String.valueOf(GroupsTest.good(db, GroupsTest.GOODS, "Milk", 125, "", ""));
        db.close();
        activity = GroupsTest.tab("Tab3");

        // With only one good stored, the id followed by an extra 2 matches nothing, so OK is red.
        // Deleting that digit brings back the exact id and a green button.
        type(id + "2");
        assertEquals(id + "2", entry());
        assertEquals(R.drawable.red_button, okColour());
        activity.findViewById(R.id.btnSearchDel).performClick();
        assertEquals(R.drawable.green_button, okColour());
        activity.findViewById(R.id.btnSearchDel).performLongClick();
        assertEquals("", entry());

        type(id);
        activity.findViewById(R.id.btnSearchOK).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabGoodsAdd.class.getName(), view.getComponent().getClassName());
        assertEquals(Long.parseLong(id), view.getLongExtra("view_good_id", 0));
        assertEquals("", entry());
    }
}
