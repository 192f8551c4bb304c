/*
 * Drives the open-bill dialog of MainActivity against a real AppSQLData database. Setup stores two
 * goods, sells part of one and all of the other into a single open bill, then builds the activity.
 * Each test opens the dialog from a tab button, works its buttons or rows, and reads the Bills and
 * Goods rows back through SQL. The helpers open the database for one read and close it again, so
 * test code and activity never hold it open at the same moment.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The open bill dialog of the Goods and Groups tabs. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {
    /**
     * The Robolectric application, shared by the preferences, the database and the activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSQLData db = new AppSQLData(ctx);
    private long apple, pear, bill;
    private Activity main;

    @Before
    public void sellTwoGoods() {
        // commit() writes synchronously, so the marker is in MyPref before MainActivity is built
        // at the end of this method.
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
        db.open();
        long group = db.InsertGroup("Fruit", 0);
        apple = db.InsertGood(group, "Apple", "", 5000, 1250);
        pear = db.InsertGood(group, "Pear", "", 3000, 200);
        // Amounts carry three implied decimals and prices two: 2000 is 2 pieces and 1250 is 12.50,
        // so this line is 25.00.
        db.transactSellMultiple("Few", apple, group, 2000, 5000, 0, 1250, "", "", 0, 0); // 2 x 12.50
        db.transactSellMultiple("All", pear, group, 3000, 3000, 0, 200, "", "", 0, 0);   // 3 x 2.00
        // Both sales went into the same open bill, whose id every bill() lookup uses.
        bill = db.getOpenBillID();
        // Closed before the activity is built, which opens the database itself.
        db.close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openBillFromGoodsAndGroupsTabs() {
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        ExpandableListView lines = lines();
        // Group 0 is the open bill, with one child per sold line.
        assertEquals(2, lines.getExpandableListAdapter().getChildrenCount(0));
        View head = lines.getExpandableListAdapter().getGroupView(0, true, null, lines);
        // The header shows the bill total: 2 x 12.50 + 3 x 2.00 = 31.00.
        assertEquals("$31.00", text(head, R.id.tvGroupPrice));
        // Cancelled so that the next getLatestAlertDialog returns the dialog opened from the
        // Groups tab.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        main.findViewById(R.id.ibGroupsAddBill).performClick();
        lines = lines();
        // Child 1 is the second line and is shown with its ordinal.
        assertEquals("2. Pear", text(lines.getExpandableListAdapter().getChildView(0, 1, true, null, lines), R.id.tvGoodName));
    }

    @Test
    public void aLineWhoseGoodHasNoDescriptionIsListed() {
        db.open();
        // InsertGood stores "" for the description, so raw SQL is needed to put a NULL there.
        AppSQLData.mDB.execSQL("UPDATE Goods SET Descr = NULL WHERE _ID = ?", new Object[]{apple});
        db.close();
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        ExpandableListView lines = lines();
        assertEquals("1. Apple", text(lines.getExpandableListAdapter().getChildView(0, 0, false, null, lines), R.id.tvGoodName));
    }

    @Test
    public void paymentMethodIsWrittenAtOnce() {
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibCashlessMethod).performClick();
        // The payment method reaches the Bills row when its button is tapped, before any close.
        assertEquals(1, bill("PayMethod"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibCashMethod).performClick();
        assertEquals(0, bill("PayMethod"));
    }

    @Test
    public void closeBill() {
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // State 1 marks the bill as closed.
        assertEquals(1, bill("State"));
        db.open();
        assertEquals(2, db.getTransactionsFromClosedBillID(bill).size());
        db.close();
        // With no open bill left, the Goods tab hides its bill button.
        assertEquals(View.GONE, main.findViewById(R.id.ibGoodsAddBill).getVisibility());
    }

    @Test
    public void closingKeepsTheStoredPaymentMethod() {
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibCashlessMethod).performClick();
        // Cancelling only dismisses the dialog; the method chosen stays in the database.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, bill("State"));
        // The reopened dialog's close keeps cashless (1) rather than resetting it to cash.
        assertEquals(1, bill("PayMethod"));
    }

    @Test
    public void returnLineFromOpenBill() {
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        ExpandableListView lines = lines();
        // Flat position 0 is the group header, so 1 is the first child, the apple line; the
        // positive button confirms the return.
        lines.performItemClick(null, 1, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The 2000 returned bring the apple stock back to its starting 5000.
        assertEquals(5000, good(apple));
        // Only the pear line is left, 3 x 2.00 = 6.00, stored as 600.
        assertEquals(600, bill("Sum"));
        assertEquals(1, bill("Positions"));
        assertEquals(1, lines.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void returningEveryLineRestocksEachGoodAndClosesTheDialog() {
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ExpandableListView lines = lines();
        // After the first return the pear line moves up to flat position 1, so the same click
        // returns it too.
        lines.performItemClick(null, 1, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        lines.performItemClick(null, 1, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Pear was sold out to 0, and its return restores all 3000.
        assertEquals(3000, good(pear));
        assertEquals(0, bill("Positions"));
        // The dialog closes once the bill has no lines left.
        assertFalse(dialog.isShowing());
    }

    private static ExpandableListView lines() {
        // Looked up anew on each call, because each tap of a bill button opens a new dialog.
        return (ExpandableListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.elvGoodsBill);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The button handlers post work to the main looper; idling runs it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private long good(long id) {
        db.open();
        // column() closes both the cursor and the database that this open() opened.
        return column(db.fetchGoodByID(id), "Amount");
    }

    private long bill(String column) {
        db.open();
        // mDB is the static handle that db.open() has just set; the bill is looked up by the id
        // saved in setup.
        return column(AppSQLData.mDB.rawQuery("SELECT * FROM Bills WHERE _ID = ?", new String[]{String.valueOf(bill)}), column);
    }

    /**
     * Reads the named column of the first row as a long, then closes the cursor and the database.
     */
    private long column(Cursor row, String name) {
        row.moveToFirst();
        long value = row.getLong(row.getColumnIndex(name));
        row.close();
        db.close();
        return value;
    }
}
