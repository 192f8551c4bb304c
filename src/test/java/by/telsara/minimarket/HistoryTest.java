/*
 * Exercises TabHistory, the sales history screen, under Robolectric: its month view of sold goods,
 * its bills view, opening a closed bill, returning goods from it and editing its payment method.
 * Before each test two bills are closed and back-dated through close: one in March 2024 with Apple
 * and Pear, and one in April 2024 with Plum, so months and totals are fixed. Helpers open a fresh
 * TabHistory (open, openBill), drive its dialogs and read the database back with column, which
 * opens and closes the connection itself. The static group, close and column helpers are shared
 * with HistoryTradeTest.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sales history of Tab 4, its closed bills and returns from them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSQLData db = new AppSQLData(ctx);
    /**
     * Indexed from 0, so index 2 is the name the March header shows.
     */
    private final String[] months = ctx.getResources().getStringArray(R.array.monthes);
    private long pear, plum, march, april;
    private Activity history;
    private ExpandableListView list;

    @Before
    public void twoClosedBills() {
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
        db.open();
        long group = db.InsertGroup("Fruit", 0);
        long apple = db.InsertGood(group, "Apple", "", 5000, 1250);
        pear = db.InsertGood(group, "Pear", "", 3000, 200);
        plum = db.InsertGood(group, "Plum", "", 1000, 500);
        // Amounts count thousandths of a piece and prices hundredths: Apple 2 at 12.50 plus Pear 3
        // at 2.00 make March $31.00, Plum 1 at 5.00 makes April $5.00, and the year is $36.00.
        db.transactSellMultiple("Few", apple, group, 2000, 5000, 0, 1250, "", "", 0, 0);
        db.transactSellMultiple("All", pear, group, 3000, 3000, 0, 200, "", "", 0, 0);
        // Closing after each bill's sales keeps Apple and Pear on the March bill (method 0) and
        // Plum alone on the April bill (method 1).
        march = close("2024-03-05 10:00:00", 0);
        db.transactSellMultiple("All", plum, group, 1000, 1000, 0, 500, "", "", 0, 0);
        april = close("2024-04-10 11:00:00", 1);
        // The connection stays open until here because close runs direct SQL on it.
        db.close();
    }

    @Test
    public void openFullHistoryFromAccountingTab() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnUchetHistory).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TabHistory.class.getName(), started.getComponent().getClassName());
        Activity years = Robolectric.buildActivity(TabHistory.class, started).setup().get();
        assertEquals(1, ((ViewPager) years.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("2024", ((TabHost) years.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void soldGoodsByMonth() {
        open();
        // March, April and the year total, in that order.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(months[2], group(0, R.id.tvGroupName));
        assertEquals("$31.00", group(0, R.id.tvGroupPrice));
        assertEquals(ctx.getString(R.string.history_total) + " 2024", group(2, R.id.tvGroupName));
        assertEquals("$36.00", group(2, R.id.tvGroupPrice));
        // With both months expanded, flat 0 is March, 1 and 2 its two lines, 3 April and 4 Plum,
        // so this taps Plum and opens it by view_trans_good_id.
        list.performItemClick(null, 4, 0);
        Intent view = shadowOf(history).getNextStartedActivity();
        assertEquals(plum, view.getLongExtra("view_trans_good_id", 0));
    }

    @Test
    public void switchToBillsAndExpandCollapse() {
        open();
        history.findViewById(R.id.ibSwitchBill).performClick();
        // The first three characters of the bill row are cut off before comparing, leaving "# "
        // and the bill id.
        assertEquals("# " + march, text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.tvGoodName).substring(3));
        // April holds one bill, so its count reads 1.
        assertEquals(ctx.getString(R.string.recovery_sync_server_data_found_2_checks) + " 1", group(1, R.id.tvGroupAmount));
        history.findViewById(R.id.ibCollapse).performClick();
        assertFalse(list.isGroupExpanded(0));
        history.findViewById(R.id.ibExpand).performClick();
        assertTrue(list.isGroupExpanded(0));
    }

    /** Group history, bills view: a bill with two lines of the group is listed, counted and summed once. */
    @Test
    public void groupHistoryCountsEachBillOnce() {
        // The group id comes from Pear's transaction, which filters the view to Fruit.
        Intent byGroup = new Intent(ctx, TabHistory.class).putExtra("group_id", column("SELECT GroupID FROM Transactions WHERE GoodID = ?", pear));
        history = Robolectric.buildActivity(TabHistory.class, byGroup).setup().get();
        list = (ExpandableListView) history.findViewById(R.id.elvGoods);
        history.findViewById(R.id.ibSwitchBill).performClick();
        // The March bill has two Fruit lines yet is one child, counted 1 and summed once at
        // $31.00; the year row counts two bills for $36.00.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(ctx.getString(R.string.recovery_sync_server_data_found_2_checks) + " 1", group(0, R.id.tvGroupAmount));
        assertEquals("$31.00", group(0, R.id.tvGroupPrice));
        assertEquals(ctx.getString(R.string.recovery_sync_server_data_found_2_checks) + " 2", group(2, R.id.tvGroupAmount));
        assertEquals("$36.00", group(2, R.id.tvGroupPrice));
    }

    /** The month reports take any day of the month, the day padded like the month. */
    @Test
    public void monthReportsTakeASingleDigitDay() {
        db.open();
        // Year 2024, month 3 and day 5 match the March bill dated 2024-03-05: one bill and its two
        // lines.
        Cursor bills = db.getBillsByDate(2024, 3, 5, 0, 0, 0, 0);
        Cursor lines = db.getTransactByDate(2024, 3, 5, 0, 0, 0, 0);
        assertEquals(1, bills.getCount());
        assertEquals(2, lines.getCount());
        bills.close();
        lines.close();
        db.close();
    }

    @Test
    public void viewClosedBill() {
        // In the bills view flat 0 is the March header and 1 its only bill, so this opens the
        // March bill.
        AlertDialog bill = openBill(1);
        ExpandableListView lines = (ExpandableListView) bill.findViewById(R.id.elvGoodsBill);
        assertEquals(2, lines.getExpandableListAdapter().getChildrenCount(0));
        ImageButton cash = (ImageButton) bill.findViewById(R.id.ibCashMethod);
        // The March bill was closed with method 0 and shows the cash_on image.
        assertEquals(R.drawable.cash_on, shadowOf(cash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void returnPartOfASoldLine() {
        ExpandableListView lines = (ExpandableListView) openBill(1).findViewById(R.id.elvGoodsBill);
        // Child 1 is the Pear line (3 sold); with nothing typed the dialog's default returns one
        // piece, so Pear stock goes from 0 to 1000, the bill sum from 3100 to 2900 ($29.00), and
        // the line keeps 2.
        returnFromLine(lines, 1, null);
        assertEquals(1000, column("SELECT Amount FROM Goods WHERE _ID = ?", pear));
        assertEquals(2900, column("SELECT Sum FROM Bills WHERE _ID = ?", march));
        assertEquals("$29.00", text(lines.getExpandableListAdapter().getGroupView(0, true, null, lines), R.id.tvGroupPrice));
        assertEquals("2", text(lines.getExpandableListAdapter().getChildView(0, 1, true, null, lines), R.id.tvGoodAmount).split(" ")[0]);
    }

    @Test
    public void returnWholeLineRemovesItFromTheBill() {
        ExpandableListView lines = (ExpandableListView) openBill(1).findViewById(R.id.elvGoodsBill);
        // Child 0 is the Apple line with 2 sold; returning 2 empties it, so the line leaves the
        // bill and Positions drops to 1.
        returnFromLine(lines, 0, "2");
        assertEquals(1, column("SELECT Positions FROM Bills WHERE _ID = ?", march));
        assertEquals(1, lines.getExpandableListAdapter().getChildrenCount(0));
        // Pear is now child 0 at flat 1 and opens with its own transaction id.
        lines.performItemClick(null, 1, 0);
        assertEquals(column("SELECT _ID FROM Transactions WHERE GoodID = ?", pear),
                shadowOf(history).getNextStartedActivity().getLongExtra("view_trans_id", 0));
    }

    @Test
    public void returningTheLastLineHidesTheBill() {
        // Flat 3 is the April bill; its only line, one Plum, is returned by default, restoring
        // stock 1000 and setting the bill's Marker to 1.
        returnFromLine((ExpandableListView) openBill(3).findViewById(R.id.elvGoodsBill), 0, null);
        assertEquals(1000, column("SELECT Amount FROM Goods WHERE _ID = ?", plum));
        assertEquals(1, column("SELECT Marker FROM Bills WHERE _ID = ?", april));
        open();
        history.findViewById(R.id.ibSwitchBill).performClick();
        // With the April bill hidden, only the March header and the year total are left.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void returningMoreThanSoldIsRefused() {
        // Returning 3 from the Apple line, which sold 2, is refused with valid_amount_3 and leaves
        // the bill's first line at 2000.
        returnFromLine((ExpandableListView) openBill(1).findViewById(R.id.elvGoodsBill), 0, "3");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ctx.getString(R.string.valid_amount_3)));
        assertEquals(2000, column("SELECT Amount FROM Transactions WHERE BillID = ? ORDER BY _ID", march));
    }

    @Test
    public void editClosedBillMethod() {
        editBill(1);
        // Tapping cashless in the edit dialog and confirming stores PayMethod 1.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibCashlessMethod).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, column("SELECT PayMethod FROM Bills WHERE _ID = ?", march));
    }

    @Test
    public void editWithoutChoiceKeepsTheStoredMethod() {
        editBill(3);
        // Confirming the April bill without a choice keeps its stored 1.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, column("SELECT PayMethod FROM Bills WHERE _ID = ?", april));
        editBill(1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibCashlessMethod).performClick();
        // A choice made and then cancelled must not carry over: the next edit of the March bill,
        // confirmed without a choice, keeps 0.
        press(DialogInterface.BUTTON_NEGATIVE);
        editBill(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, column("SELECT PayMethod FROM Bills WHERE _ID = ?", march));
    }

    private void editBill(int flatPosition) {
        // Only the first call builds the history and switches it to bills, so repeated calls in
        // one test edit bills on the same screen.
        if (history == null) {
            open();
            history.findViewById(R.id.ibSwitchBill).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Selecting and idling lays the row out; getChildAt counts from the first visible
        // position, so the offset turns the flat position into a child index.
        list.setSelection(flatPosition);
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(flatPosition - list.getFirstVisiblePosition()));
        // Item 0 of the bill's context menu opens the edit dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openBill(int flatPosition) {
        // Each call starts a new TabHistory in the bills view and taps the bill at that flat
        // position, which shows its dialog.
        open();
        history.findViewById(R.id.ibSwitchBill).performClick();
        list.performItemClick(null, flatPosition, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void returnFromLine(ExpandableListView lines, int child, String amount) {
        // Flat 0 is the bill's header row, so child n sits at n + 1.
        lines.performItemClick(null, child + 1, 0);
        Intent line = shadowOf(history).getNextStartedActivity();
        Activity good = Robolectric.buildActivity(TabGoodsAdd.class, line).setup().get();
        // The line's detail screen offers the return dialog through its sell button; a null amount
        // keeps the dialog's own default.
        good.findViewById(R.id.btnGoodSell).performClick();
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        if (amount != null) ((TextView) back.findViewById(R.id.etSearchPrice)).setText(amount);
        back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A finished detail screen has its result handed to the history by hand, so the bill and
        // list refresh as after a real finish.
        if (good.isFinishing()) shadowOf(history).receiveResult(line, shadowOf(good).getResultCode(), shadowOf(good).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        history = Robolectric.buildActivity(TabHistory.class).setup().get();
        list = (ExpandableListView) history.findViewById(R.id.elvGoods);
    }

    private String group(int position, int id) {
        return group(list, position, id);
    }

    static String group(ExpandableListView list, int position, int id) {
        // Builds a fresh group row with isExpanded true and reads one text view from it.
        return text(list.getExpandableListAdapter().getGroupView(position, true, null, list), id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private long close(String date, int method) {
        return close(db, date, method);
    }

    /** Closes the open bill with that payment method and dates its bill and lines. */
    static long close(AppSQLData db, String date, int method) {
        // Commits whatever bill is open, then overwrites the bill's C_Date and its lines' Date
        // through the static mDB, so months do not depend on the clock; the connection must
        // already be open.
        long bill = db.getOpenBillID();
        db.commitBill(bill, method, 0, false, false);
        AppSQLData.mDB.execSQL("UPDATE Bills SET C_Date = ? WHERE _ID = ?", new Object[]{date, bill});
        AppSQLData.mDB.execSQL("UPDATE Transactions SET Date = ? WHERE BillID = ?", new Object[]{date, bill});
        return bill;
    }

    private long column(String query, long id) {
        return column(db, query, id);
    }

    static long column(AppSQLData db, String query, long id) {
        db.open();
        // The id is bound as the only argument and the first column of the first row is read, so
        // the query must match a row.
        Cursor row = AppSQLData.mDB.rawQuery(query, new String[]{String.valueOf(id)});
        row.moveToFirst();
        long value = row.getLong(0);
        row.close();
        // Closes the connection it opened, so column works after the setup has closed it.
        db.close();
        return value;
    }
}
