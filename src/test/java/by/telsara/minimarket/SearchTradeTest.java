/*
 * Covers the other search paths of the search tab: barcode by scanner and by hand, article, price
 * and name. Before each test three goods are stored. Milk and Kefir share a barcode, Milk and
 * Bread share the price 125, and Milk's article A1 is a prefix of Kefir's A12. Helpers fill the
 * open search dialog, read the view screen a search starts, or check the results dialog when
 * several goods match.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTradeTest {

    MainActivity activity;
    long milk, kefir, bread;

    @Before
    public void searchTab() {
        AppSQLData db = GroupsTest.db();
        milk = GroupsTest.good(db, GroupsTest.GOODS, "Milk", 125, "A1", "4810000000017");
        kefir = GroupsTest.good(db, GroupsTest.GOODS, "Kefir", 250, "A12", "4810000000017");
        bread = GroupsTest.good(db, GroupsTest.GOODS, "Bread", 125, "B1", "4820000000019");
        db.close();
        activity = GroupsTest.tab("Tab3");
    }

    /** Types into the search dialog that is open and presses its search button. */
    void search(int field, String text) {
        // The latest dialog is taken as the search dialog, so a button press must have opened it
        // just before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The good a started view screen shows, or null when nothing was started. */
    Long viewed() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // 0 is the fallback only when the extra is missing.
        return intent == null ? null : intent.getLongExtra("view_good_id", 0);
    }

    /** The results list dialog: checks its title and gives its list. */
    ExpandableListView results(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle());
        return (ExpandableListView) dialog.findViewById(R.id.elvGoods);
    }

    void scan(String code) {
        activity.findViewById(R.id.ibtnSearchBarcode).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // Plays the scanner app answering with a scan result, so no real scanner runs.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanFindsA13DigitBarcode() {
        // A code that is not 13 digits long opens nothing and shows no toast.
        scan("123");
        assertNull(viewed());
        assertNull(ShadowToast.getLatestToast());
        scan("4820000000019");
        assertEquals(bread, (long) viewed());
    }

    @Test
    public void barcodeTypedByHandListsSeveralHitsUnderTheBarcodeTitle() {
        // A long press on the barcode button opens the dialog for a typed barcode instead of the
        // scanner.
        activity.findViewById(R.id.ibtnSearchBarcode).performLongClick();
        search(R.id.etSearchBarcode, "4810000000017");
        // Both goods with that barcode sit under the single group of the results list.
        assertEquals(2, results(R.string.search_by_barcode).getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void articleMatchesExactly() {
        activity.findViewById(R.id.ibSearchArt).performClick();
        // A1 must not also match A12, so only Milk is opened.
        search(R.id.etSearchArt, "A1");
        assertEquals(milk, (long) viewed());
    }

    @Test
    public void priceListsItsHitsAndATapOpensOne() {
        activity.findViewById(R.id.ibSearchPrice).performClick();
        // The price is typed with two decimals. 1.25 matches the goods stored with 125.
        search(R.id.etSearchPrice, "1.25");
        ExpandableListView list = results(R.string.search_by_price);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // Flat position 1 is the row after the group header. The test accepts either hit because
        // it does not fix their order.
        list.performItemClick(null, 1, 0);
        assertTrue(Arrays.asList(milk, bread).contains(viewed()));
    }

    @Test
    public void nameMatchesASubstringOrSaysNothingFound() {
        activity.findViewById(R.id.ibSearchName).performClick();
        // No name contains zzz, so a toast reports that nothing was found.
        search(R.id.etSearchName, "zzz");
        assertEquals(activity.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.ibSearchName).performClick();
        // "efi" occurs only in Kefir, so the single hit opens directly without a list.
        search(R.id.etSearchName, "efi");
        assertEquals(kefir, (long) viewed());
    }
}
