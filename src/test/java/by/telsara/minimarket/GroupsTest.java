/*
 * Drives the groups list on MainActivity's Tab2 and the TabGroupsAdd screen under Robolectric,
 * checking counts and values, opening the goods tab, adding, renaming, deleting and opening a
 * group's history. Each test seeds data through a connection from db and closes it before building
 * the activity, which then reads the same database. UI actions go through the static helpers tab,
 * contextItem and save, and results are read back from the database with color. The main looper is
 * idled after each action so that posted work, started activities and toasts exist before the
 * asserts. GroupsTradeTest reuses these static helpers.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    static final long GOODS = 2; // the group a new database starts with

    /**
     * Opens a fresh AppSQLData on the application context; the caller owns it and must close it,
     * as the tests here do before starting an activity.
     */
    static AppSQLData db() {
        AppSQLData db = new AppSQLData(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** A good saved as TabGoodsAdd saves one: the placeholder row becomes the good. */
    static long good(AppSQLData db, long group, String name, long price, String art, String barcode) {
        // getNullGood supplies the row id and updateGood fills that row in place, so no second row
        // is created; every good made here gets a stock of 2000.
        long id = db.getNullGood();
        db.updateGood(group, id, name, "", 2000, 0, price, 0, art, barcode);
        return id;
    }

    static MainActivity tab(String tag) {
        // TabsTest.start supplies the running MainActivity; the tab is switched by tag, and the
        // looper is idled so work posted by the switch runs before the caller reads views.
        MainActivity activity = TabsTest.start();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Long-presses a row of the groups list and picks the context menu item with that title. */
    static void contextItem(MainActivity activity, int row, int title) {
        ((ListView) activity.findViewById(R.id.lvGroup)).getChildAt(row).performLongClick();
        // The long press is expected to leave the context menu as the latest dialog; its rows are
        // matched by text against the string resource, so a title absent from the menu clicks
        // nothing.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(title))) items.performItemClick(null, i, i);
        }
        // Idling runs the picked action, such as starting an activity or showing a toast, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Colour of the live group with that name, null when there is none. */
    static String color(String name) {
        // Opens and closes its own connection and scans every group row; with two groups of one
        // name, the last row read wins.
        AppSQLData db = db();
        Cursor c = db.getGroups();
        String color = null;
        while (c.moveToNext()) if (c.getString(c.getColumnIndex("Name")).equals(name)) color = c.getString(c.getColumnIndex("Color"));
        c.close();
        db.close();
        return color;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Activity save(Intent intent, String name) {
        // Enters the name and presses save; the activity is returned so callers can tell
        // acceptance (isFinishing true) from refusal, which leaves it open with a toast.
        Activity add = Robolectric.buildActivity(TabGroupsAdd.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.etGroupAddEdit)).setText(name);
        add.findViewById(R.id.btnAddGroup).performClick();
        return add;
    }

    @Test
    public void groupsListShowsCountAndValue() {
        AppSQLData db = db();
        good(db, db.InsertGroup("Bakery", 0), "Bread", 125, "", "");
        db.close();
        // Row 0 is Bakery and row 1 the initial Goods group, which holds no goods.
        ListView list = (ListView) tab("Tab2").findViewById(R.id.lvGroup);
        View bakery = list.getAdapter().getView(0, null, list);
        // The name view shows the group name after a leading space.
        assertEquals(" Bakery", text(bakery, R.id.tvGroupName));
        assertTrue(text(bakery, R.id.tvGroupAmount).endsWith(": 1"));
        assertEquals("$2.50", text(bakery, R.id.tvGroupPrice)); // 2 pieces at 1.25
        // The empty Goods group still gets a row, with count 0.
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.tvGroupAmount).endsWith(": 0"));
    }

    @Test
    public void tapOnAGroupOpensTheGoodsTabWithOnlyThatGroupExpanded() {
        AppSQLData db = db();
        good(db, db.InsertGroup("Bakery", 0), "Bread", 125, "", "");
        good(db, GOODS, "Milk", 125, "", "");
        db.close();
        MainActivity activity = tab("Tab2");
        ListView list = (ListView) activity.findViewById(R.id.lvGroup);
        // Row 1, the Goods group, is tapped with its own item id.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Tab1", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        ExpandableListView goods = (ExpandableListView) activity.findViewById(R.id.elvGoods);
        // The goods tab is expected to list groups in the same order, so only the tapped group at
        // index 1 opens and Bakery at 0 stays collapsed.
        assertFalse(goods.isGroupExpanded(0));
        assertTrue(goods.isGroupExpanded(1));
    }

    @Test
    public void tapOnAGroupNamedLikeAnotherStillOpensTheGoodsTab() {
        AppSQLData db = db();
        long second = db.InsertGroup("Goods", 0); // a second "Goods", as a server pull may bring
        good(db, GOODS, "Bread", 125, "", ""); // the Goods tab lists both under this group's header
        good(db, second, "Milk", 125, "", "");
        db.close();
        MainActivity activity = tab("Tab2");
        ListView list = (ListView) activity.findViewById(R.id.lvGroup);
        // The two same-named rows are told apart by item id, since the test does not fix which
        // comes first.
        int row = list.getItemIdAtPosition(0) == second ? 0 : 1;
        list.performItemClick(null, row, second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tab1", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void addGroupWithNameAndPickedColour() {
        MainActivity activity = tab("Tab2");
        activity.findViewById(R.id.btnAddGroup).performClick();
        // The add button only starts TabGroupsAdd; the test builds that activity itself from the
        // started intent.
        Activity add = Robolectric.buildActivity(TabGroupsAdd.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.ibGroupsAddSelectColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView view = (ColorPickerView) picker.findViewById(R.id.color_picker_view);
        // One ACTION_DOWN a third of the way across the picker, at height 10, chooses the colour;
        // the positive button then applies it to the screen before the name is typed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, view.getWidth() / 3f, 10, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.etGroupAddEdit)).setText("Dairy");
        add.findViewById(R.id.btnAddGroup).performClick();

        // Finishing means the group was stored, and color reads it back by name.
        assertTrue(add.isFinishing());
        assertEquals("ff00ff00", color("Dairy")); // a third across the hue strip is green
    }

    @Test
    public void nameMustBeNonBlankAtMost100AndUnusedExceptItsOwnOnRename() {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), TabGroupsAdd.class);
        // Empty, all spaces, 101 characters (one over 100) and an existing name; each is paired by
        // index with the toast it must raise.
        String[] names = {"", "   ", new String(new char[101]).replace('\0', 'x'), "Goods"};
        int[] toasts = {R.string.valid_name_1, R.string.valid_name_1, R.string.valid_name_2, R.string.valid_name_3};
        for (int i = 0; i < names.length; i++) {
            assertFalse(save(add, names[i]).isFinishing());
            assertEquals(RuntimeEnvironment.getApplication().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // With edit_group_id set to Goods's own id, keeping its unchanged name is accepted rather
        // than refused as a duplicate.
        Intent rename = new Intent(add).putExtra("edit_group_id", GOODS);
        assertTrue(save(rename, "Goods").isFinishing());
    }

    @Test
    public void renameGroupFromItsContextMenu() {
        MainActivity activity = tab("Tab2");
        // In a new database row 0 is the only group, Goods.
        contextItem(activity, 0, R.string.rename_group);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GOODS, intent.getLongExtra("edit_group_id", 0));
        // The started intent itself goes to save, so the rename screen gets the same edit_group_id
        // extra.
        Activity edit = save(intent, "Food");
        assertEquals(activity.getString(R.string.rename_group_title), edit.getTitle());
        assertTrue(edit.isFinishing());
        assertEquals("0", color("Food")); // colour not picked again
        // The rename replaces the name on the same row, so no group named Goods is left.
        assertNull(color("Goods"));
    }

    @Test
    public void deleteGroupOnlyWhenEmptyAndNotTheLast() {
        AppSQLData db = db();
        good(db, db.InsertGroup("Bakery", 0), "Bread", 125, "", "");
        db.close();
        MainActivity activity = tab("Tab2");
        // Row 0, Bakery, holds a good, so deletion is refused with ask_group_impossible_delete.
        contextItem(activity, 0, R.string.delete_group);
        assertEquals(activity.getString(R.string.ask_group_impossible_delete), ShadowToast.getTextOfLatestToast());

        // Row 1, the empty Goods group, asks for confirmation, and the positive button deletes it.
        contextItem(activity, 1, R.string.delete_group);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ask_group_delete), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(color("Goods"));

        // Bakery is now the only group; although it still holds a good, the refusal is
        // ask_group_cant_delete, so the last-group check is reported ahead of the non-empty one.
        contextItem(activity, 0, R.string.delete_group);
        assertEquals(activity.getString(R.string.ask_group_cant_delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupHistoryOpensOnlyWithSales() {
        AppSQLData db = db();
        long bakery = db.InsertGroup("Bakery", 0);
        // One Bread sale is recorded and its bill committed, so Bakery has a closed sale and Goods
        // has none.
        db.transactSellMultiple("Few", good(db, bakery, "Bread", 125, "", ""), bakery, 1000, 2000, 0, 125, "", "", 0, 0);
        db.commitBill(db.getOpenBillID(), 0, 0, false, false);
        db.close();
        MainActivity activity = tab("Tab2");
        contextItem(activity, 0, R.string.history_group);
        // The history entry starts TabHistory filtered by the group's id in group_id.
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabHistory.class.getName(), history.getComponent().getClassName());
        assertEquals(bakery, history.getLongExtra("group_id", 0));

        // Goods, without sales, gets the nothing-found toast instead of a new screen.
        contextItem(activity, 1, R.string.history_group);
        assertEquals(activity.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }
}
