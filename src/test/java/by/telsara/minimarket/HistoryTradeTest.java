/*
 * Covers the history search dialog and client editing on TabHistory under Robolectric. Setup adds
 * clients Ann and Bob, closes a March 2024 bill for two Apples at 12.50 and an April 2024 bill for
 * one Plum at 5.00 with method 1, then opens TabHistory unfiltered. periodSearch opens the search
 * dialog, picks the period option and fills the two date pickers it shows. It leaves the search
 * dialog for the test to adjust and confirm with press. Reads go through HistoryTest's static
 * helpers, with column bound to the April bill.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Trade flavour: a client on a closed bill, history search by period and payment, cancel. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTradeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSQLData db = new AppSQLData(ctx);
    private long bob, april;
    private Activity history;
    private ExpandableListView list;

    @Before
    public void twoClosedBills() {
        db.open();
        // Ann goes in first, so Bob is the second client, which spinner position 1 is expected to
        // select later.
        db.InsertClient("Ann", 0xff336699, "", "", "");
        bob = db.InsertClient("Bob", 0xff336699, "", "", "");
        long group = db.InsertGroup("Fruit", 0);
        long apple = db.InsertGood(group, "Apple", "", 5000, 1250);
        long plum = db.InsertGood(group, "Plum", "", 1000, 500);
        db.transactSellMultiple("Few", apple, group, 2000, 5000, 0, 1250, "", "", 0, 0);
        close("2024-03-05 10:00:00", 0);
        db.transactSellMultiple("All", plum, group, 1000, 1000, 0, 500, "", "", 0, 0);
        april = close("2024-04-10 11:00:00", 1);
        db.close();
        history = Robolectric.buildActivity(TabHistory.class).setup().get();
        list = (ExpandableListView) history.findViewById(R.id.elvGoods);
    }

    @Test
    public void searchHistoryByPeriod() {
        // Picker months count from 0, so 2 and 3 are March and April; the period row reads
        // 01.03.2024 - 30.04.2024 and sums $25.00 + $5.00 = $30.00.
        press(periodSearch(2, 1, 3, 30), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("01.03.2024 - 30.04.2024", group(2, R.id.tvGroupName));
        assertEquals("$30.00", group(2, R.id.tvGroupPrice));
        // The visible cancel button shows that the search filter is in force.
        assertEquals(View.VISIBLE, history.findViewById(R.id.ibHistorySearchCancel).getVisibility());
    }

    @Test
    public void monthTotalsKeepToThePeriod() {
        db.open();
        long nuts = db.InsertGroup("Nuts", 0);
        // A $7.00 Nut sale dated 2024-04-20 falls after the period end of April 15.
        db.transactSellMultiple("All", db.InsertGood(nuts, "Nut", "", 1000, 700), nuts, 1000, 1000, 0, 700, "", "", 0, 0);
        close("2024-04-20 12:00:00", 0);
        db.close();
        press(periodSearch(2, 1, 3, 15), DialogInterface.BUTTON_POSITIVE);
        // April keeps only the $5.00 Plum, and the period total stays $30.00 without the Nut.
        assertEquals("$5.00", group(1, R.id.tvGroupPrice));
        assertEquals("$30.00", group(2, R.id.tvGroupPrice));
    }

    @Test
    public void periodWithoutEndDateFindsNothing() {
        history.findViewById(R.id.ibHistorySearch).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        search.findViewById(R.id.rb_period).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The end-date picker is second from last; cancelling it leaves only a start date, and the
        // search finds nothing.
        shown.get(shown.size() - 2).cancel();
        pick(shown.get(shown.size() - 1), 2, 1);
        press(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewingABillWithAClientLeavesTheSearchUnfiltered() {
        db.open();
        // Every bill but the April one gets Bob, so only the March bill has a client.
        AppSQLData.mDB.execSQL("UPDATE Bills SET ClientID = ? WHERE _ID <> ?", new Object[]{bob, april});
        db.close();
        history.findViewById(R.id.ibSwitchBill).performClick();
        // Opening the March bill and closing it with the negative button must leave no client
        // filter behind; the April search is still applied, as the visible cancel button shows.
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        press(periodSearch(3, 1, 3, 30), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, history.findViewById(R.id.ibHistorySearchCancel).getVisibility());
    }

    @Test
    public void periodEndingBeforeItStartsIsRefused() {
        // Only the dates are picked: an April 30 start and a March 1 end already raise
        // valid_date_1, with no search pressed.
        periodSearch(3, 30, 2, 1);
        assertEquals(ctx.getString(R.string.valid_date_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithNoMatchingPaymentFindsNothing() {
        AlertDialog search = periodSearch(2, 1, 2, 31);
        // The March bill was closed with method 0; after the cash button is tapped, the March
        // search no longer matches it.
        search.findViewById(R.id.ibCashMethod).performClick();
        press(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelHistorySearch() {
        press(periodSearch(3, 1, 3, 30), DialogInterface.BUTTON_POSITIVE);
        // A one-month period gives a single group row here.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        history.findViewById(R.id.ibHistorySearchCancel).performClick();
        // Cancelling restores the full view, with the year total back at position 2.
        assertEquals(ctx.getString(R.string.history_total) + " 2024", group(2, R.id.tvGroupName));
        assertEquals(View.VISIBLE, history.findViewById(R.id.ibHistorySearch).getVisibility());

        // Opened again, the dialog searches the today it shows and keeps one payment kind on.
        history.findViewById(R.id.ibHistorySearch).performClick();
        AlertDialog today = ShadowAlertDialog.getLatestAlertDialog();
        today.findViewById(R.id.ibCashMethod).performClick();
        ImageButton cashless = today.findViewById(R.id.ibCashlessMethod);
        cashless.performClick();
        assertEquals(R.drawable.beznal_but, shadowOf(cashless.getDrawable()).getCreatedFromResId());
        press(today, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachClientToClosedBillKeepsItsMethod() {
        history.findViewById(R.id.ibSwitchBill).performClick();
        // Flat 3 is the April bill; selecting and idling lays the row out before its context menu
        // is shown, and item 0 opens the edit dialog.
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(3 - list.getFirstVisiblePosition()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(edit.findViewById(R.id.cbSelectBuyer).isEnabled());
        // Checking the buyer box and choosing spinner position 1 assigns Bob.
        edit.findViewById(R.id.cbSelectBuyer).performClick();
        ((Spinner) edit.findViewById(R.id.spSelectBuyer)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(bob, column("SELECT ClientID FROM Bills WHERE _ID = ?"));
        // Attaching a client keeps the bill's method 1 and also writes the client to the bill's
        // lines.
        assertEquals(1, column("SELECT PayMethod FROM Bills WHERE _ID = ?"));
        assertEquals(bob, column("SELECT ClientID FROM Transactions WHERE BillID = ?"));
    }

    /** Period search in a group's bills view: a bill with two lines of the group is listed, counted and summed once. */
    @Test
    public void groupPeriodSearchTakesEachBillOnce() {
        db.open();
        long nuts = db.InsertGroup("Nuts", 0);
        long nut = db.InsertGood(nuts, "Nut", "", 5000, 100);
        // Two Nut lines on one bill, one piece each at 1.00, later dated 2024-03-20.
        db.transactSellMultiple("Few", nut, nuts, 1000, 5000, 0, 100, "", "", 0, 0);
        db.transactSellMultiple("Few", nut, nuts, 1000, 4000, 0, 100, "", "", 0, 0);
        close("2024-03-20 10:00:00", 0);
        db.close();
        history = Robolectric.buildActivity(TabHistory.class, new Intent(ctx, TabHistory.class).putExtra("group_id", nuts)).setup().get();
        list = (ExpandableListView) history.findViewById(R.id.elvGoods);
        history.findViewById(R.id.ibSwitchBill).performClick();
        press(periodSearch(2, 1, 2, 31), DialogInterface.BUTTON_POSITIVE);
        // The period search in Nuts' bills view lists that bill once, counted 1 and summed at
        // $2.00, not once per line.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(ctx.getString(R.string.recovery_sync_server_data_found_2_checks) + " 1", group(0, R.id.tvGroupAmount));
        assertEquals("$2.00", group(0, R.id.tvGroupPrice));
    }

    private AlertDialog periodSearch(int fromMonth, int fromDay, int toMonth, int toDay) {
        history.findViewById(R.id.ibHistorySearch).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        search.findViewById(R.id.rb_period).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The period option shows two date pickers: the last shown sets the start and the one
        // before it the end, so the start is picked first.
        Dialog to = shown.get(shown.size() - 2);
        pick(shown.get(shown.size() - 1), fromMonth, fromDay);
        pick(to, toMonth, toDay);
        // The search dialog is returned unconfirmed so callers can change the payment kind or
        // press a button.
        return search;
    }

    private static void pick(Dialog picker, int month, int day) {
        ((DatePickerDialog) picker).updateDate(2024, month, day);
        press((AlertDialog) picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets click handlers and posted work finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String group(int position, int id) {
        return HistoryTest.group(list, position, id);
    }

    private long close(String date, int method) {
        return HistoryTest.close(db, date, method);
    }

    private long column(String query) {
        // Every column read in this class is bound to the April bill's id.
        return HistoryTest.column(db, query, april);
    }
}
