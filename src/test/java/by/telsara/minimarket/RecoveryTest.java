/*
 * Drives the recovery flow of the sync settings screen against the stub server under Robolectric.
 * Each test signs up a fresh StubVendor, fills the local database and pushes it to the server with
 * one sync adapter pass. The first test then damages the local copy, presses Recover, accepts the
 * counts dialog and waits until every restore row ends with a check mark, then reads the database,
 * the photo file and the root stamp back. The second test breaks the server address between the
 * offer and the confirm, so the downloads fail.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /** Settings, Recover: the server's counts are offered, then every table and photo comes back; the bill keeps its client. */
    @Test
    public void recoveryRestoresServerDataAndStampsAgree() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StubVendor vendor = new StubVendor();
        AppSQLData db = new AppSQLData(app);
        db.open();
        long group = db.InsertGroup("Tea", 0xff00ff00);
        long good = db.InsertGood(group, "Green tea", "leaf", 2000, 350);
        long client = db.InsertClient("Ann", 0xff0000ff, "", "", "");
        db.transactSellSingle("Few", good, group, 1000, 2000, 0, 350, "", "", 0, 0);
        // Bill id 1 is taken to be the bill that the single sale just made, so the client is
        // attached to that bill.
        db.changeBillClient(1, client);
        File photo = new File(app.getFilesDir(), "images/" + good + "_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        db.AddPhoto(photo.getPath(), 1, good, "1x1");
        // One adapter pass uploads everything, so the server holds the good's real name, the
        // bill's client and the photo bytes before the local copy is damaged.
        vendor.sync(new Bundle());
        // The device then loses its copy: other names, no client on the bill, no photo file.
        db.updateGood(group, good, "Lost", "", 0, 0, 0, 0, "", "");
        db.changeBillClient(1, 0);
        photo.delete();

        TestSync screen = Robolectric.buildActivity(TestSync.class).setup().get();
        // Idling the main looper lets the screen finish any work posted during start-up before the
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnRecoverySync).performClick();
        // The counts arrive from a background request. A ProgressDialog is also an AlertDialog, so
        // the wait skips it and stops only at the dialog that carries the offer.
        StubVendor.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog counts = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String offer = shadowOf(counts).getMessage().toString();
        // Two groups are expected: Tea and the default group, as SyncTest also notes.
        assertTrue(offer, offer.contains("Товаров: 1") && offer.contains("Групп: 2") && offer.contains("Клиентов: 1"));
        counts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // These are the six restore rows. Each one gets a trailing check mark once its table or
        // the photos have come back.
        TextView[] rows = {screen.tvRestoreGoods, screen.tvRestoreGroups, screen.tvRestoreTrans, screen.tvRestoreBills, screen.tvRestoreClients, screen.tvRestorePhotos};
        StubVendor.await(() -> {
            for (TextView row : rows) if (!row.getText().toString().endsWith("✓")) return false;
            return true;
        });

        db.open();
        Cursor bill = db.getClosedBillByID(1);
        assertTrue(bill.moveToFirst());
        assertEquals(client, bill.getLong(bill.getColumnIndex("ClientID")));
        bill.close();
        Cursor restored = db.fetchGoodByID(good);
        assertTrue(restored.moveToFirst());
        assertEquals("Green tea", restored.getString(restored.getColumnIndex("Name")));
        restored.close();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
        // The local root stamp must equal the one the server reports.
        assertEquals(new JSONObject(vendor.api("root_stamp", null)).getString("stamp"), db.getRootStamp());
    }

    /** The server is gone once the counts are offered: the downloads fail and no row is marked restored. */
    @Test
    public void failedRecoveryIsNotMarkedDone() throws Exception {
        StubVendor vendor = new StubVendor();
        AppSQLData db = new AppSQLData(RuntimeEnvironment.getApplication());
        db.open();
        db.InsertGood(db.InsertGroup("Tea", 0xff00ff00), "Green tea", "leaf", 2000, 350);
        vendor.sync(new Bundle());
        TestSync screen = Robolectric.buildActivity(TestSync.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnRecoverySync).performClick();
        StubVendor.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String server = System.getProperty("minimarket.server");
        // Appending ":1" breaks the address that StubVendor.call reads, and the test relies on the
        // app reading the same property, so the downloads fail. The finally block restores the
        // address for later tests.
        System.setProperty("minimarket.server", server + ":1");
        try {
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until no ProgressDialog is still showing, which means the failed recovery has
            // ended.
            StubVendor.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        } finally {
            System.setProperty("minimarket.server", server);
        }
        // A failed download must leave the rows without the check mark.
        assertFalse(screen.tvRestoreGoods.getText().toString().endsWith("✓"));
        assertFalse(screen.tvRestoreGroups.getText().toString().endsWith("✓"));
    }
}
