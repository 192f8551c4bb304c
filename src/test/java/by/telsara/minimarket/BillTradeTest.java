/*
 * Covers the open-bill dialog parts that concern a buyer and deferred payment. Setup adds two
 * clients, sells apples into an open bill, builds MainActivity and opens the bill dialog from the
 * Goods tab, so every test starts on that dialog. Buyer choice, payment method and deferment are
 * read back from the Bills row, and after a close also from the bill's first transaction row.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The trade-only parts of the open bill: deferment and a client. */
@RunWith(RobolectricTestRunner.class)
public class BillTradeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSQLData db = new AppSQLData(ctx);
    private long bob, bill;
    private Activity main;

    @Before
    public void sellToOpenBill() {
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
        db.open();
        // Ann is inserted first, so Bob is the second entry of the buyer spinner.
        db.InsertClient("Ann", 0xff336699, "", "", "");
        bob = db.InsertClient("Bob", 0xff336699, "", "", "");
        long group = db.InsertGroup("Fruit", 0);
        long apple = db.InsertGood(group, "Apple", "", 5000, 1250);
        db.transactSellMultiple("Few", apple, group, 2000, 5000, 0, 1250, "", "", 0, 0);
        bill = db.getOpenBillID();
        db.close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts with this dialog on screen.
        main.findViewById(R.id.ibGoodsAddBill).performClick();
    }

    @Test
    public void attachClientToBill() {
        pickBob();
        assertEquals(bob, bill("ClientID"));
        // The chosen client's id is also written as a string to the preference file "0" under the
        // key "0".
        assertEquals(String.valueOf(bob), ctx.getSharedPreferences("0", Context.MODE_PRIVATE).getString("0", ""));
    }

    @Test
    public void closeDeferredBillWithItsClient() {
        pickBob();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibCashlessMethod).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibDefermentMethod).performClick();
        // Deferment is written to the Bills row as soon as it is tapped, before the bill is
        // closed.
        assertEquals(1, bill("Deferment"));
        // The dialog is cancelled and reopened, so the close below works from what was stored
        // rather than from the dialog's state.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        main.findViewById(R.id.ibGoodsAddBill).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bill("State"));
        assertEquals(1, bill("PayMethod"));
        db.open();
        // The closed bill's first transaction line must carry both the buyer and the deferment
        // flag.
        Cursor line = db.fetchTransact(db.getTransactionsFromClosedBillID(bill).get(0));
        line.moveToFirst();
        assertEquals(bob, line.getLong(line.getColumnIndex("ClientID")));
        assertEquals(1, line.getInt(line.getColumnIndex("Deferment")));
        line.close();
        db.close();
    }

    @Test
    public void clientShownAgainAfterUntickingIsKeptOnClose() {
        pickBob();
        View box = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbSelectBuyer);
        // Two clicks untick and then tick the box again, leaving Bob selected in the spinner.
        box.performClick();
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bill("State"));
        // The client shown again after re-ticking is the one the bill keeps on close.
        assertEquals(bob, bill("ClientID"));
    }

    private void pickBob() {
        View box = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbSelectBuyer);
        // Fails early if the dialog has buyer selection turned off.
        assertTrue(box.isEnabled());
        box.performClick();
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spSelectBuyer)).setSelection(1);
        // Lets the spinner's selection listener run, which stores the client.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the database, reads one column of this bill's Bills row as a long, then closes the
     * cursor and the database.
     */
    private long bill(String column) {
        db.open();
        Cursor row = AppSQLData.mDB.rawQuery("SELECT * FROM Bills WHERE _ID = ?", new String[]{String.valueOf(bill)});
        row.moveToFirst();
        long value = row.getLong(row.getColumnIndex(column));
        row.close();
        db.close();
        return value;
    }
}
