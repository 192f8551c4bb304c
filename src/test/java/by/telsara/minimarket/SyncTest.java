package by.telsara.minimarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    final Context app = RuntimeEnvironment.getApplication();
    final AppSQLData db = new AppSQLData(app);

    /** Settings, Sync now: the button asks the host for a sync, and the adapter's pass sends every table and pulls the settings. */
    @Test
    public void syncNowSendsEveryTableAndPullsSettings() throws Exception {
        StubVendor vendor = new StubVendor();
        db.open();
        long group = db.InsertGroup("Tea", 0xff00ff00);
        long good = db.InsertGood(group, "Green tea", "leaf", 2000, 350);
        db.InsertClient("Ann", 0xff0000ff, "", "", "");
        db.transactSellSingle("Few", good, group, 1000, 2000, 0, 350, "", "", 0, 0);
        File photo = new File(app.getFilesDir(), "images/" + good + "_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        db.AddPhoto(photo.getPath(), 1, good, "1x1");

        TestSync screen = Robolectric.buildActivity(TestSync.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnSync).performClick();
        ShadowContentResolver.Status request = ShadowContentResolver.getStatus(vendor.account, "by.telsara.minimarket.MyProvider");
        assertEquals(1, request.syncRequests);
        assertEquals(123, request.syncExtras.getInt("ForcedByButton"));
        vendor.sync(request.syncExtras);

        // goods;groups;trans;photos;bills;clients; the groups are "Tea" and the default one.
        assertEquals("1;2;1;1;1;1", new JSONObject(vendor.api("count_items", null)).getString("stamp"));
        assertEquals(new JSONObject(vendor.api("goods_stamp", null)).getString("stamp"), db.getGoodsRootStamp());
        assertEquals(new JSONObject(vendor.api("settings_stamp", null)).getString("stamp"), db.getSettingsStamp());
        assertEquals("\u0001\u0002\u0003", vendor.api("images/" + good + "_1", null));
    }

    /** A photo record goes to the server with the sync stamp its row holds. */
    @Test
    public void photoIsSentWithItsStamp() throws Exception {
        StubVendor vendor = new StubVendor();
        db.open();
        long good = db.InsertGood(2, "Apple", "", 1000, 100);
        File photo = new File(app.getFilesDir(), "images/" + good + "_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        db.AddPhoto(photo.getPath(), 1, good, "1x1");
        Cursor c = AppSQLData.mDB.rawQuery("SELECT _ID, SyncStamp FROM Photos", null);
        c.moveToFirst();
        long id = c.getLong(0);
        String stamp = c.getString(1);
        c.close();

        vendor.sync(new Bundle());
        assertEquals(stamp, new JSONArray(vendor.api("photos-item/[" + id + "]", null)).getJSONObject(0).getString("sync"));
    }

    /** A newer server copy is pulled by id; a device edit made against the older copy does not overwrite the server's. */
    @Test
    public void newerServerCopyIsPulledAndNotOverwritten() throws Exception {
        StubVendor vendor = new StubVendor();
        db.open();
        long first = db.InsertGood(2, "Apple", "", 1000, 100);
        long second = db.InsertGood(2, "Bread", "", 1000, 200);
        vendor.sync(new Bundle());
        anotherDeviceRenames(vendor, first, "Green apple");
        anotherDeviceRenames(vendor, second, "Rye bread");
        db.updateGood(2, second, "White bread", "", 1000, 0, 200, 0, "", "");

        vendor.sync(new Bundle());
        assertEquals("Green apple", name(first));
        assertEquals("Rye bread", new JSONArray(vendor.api("goods-item/[" + second + "]", null)).getJSONObject(0).getString("name"));
    }

    /** A fresh device has no local Groups stamp; its default group, renamed elsewhere, is still pulled. */
    @Test
    public void groupsPassRunsWithoutLocalStamp() throws Exception {
        StubVendor vendor = new StubVendor();
        vendor.api("groups/2", "{\"id\":2,\"name\":\"Food\",\"color\":\"ff00ff00\",\"marker\":0,\"upcounter\":1,\"sync\":\"77777\",\"old_sync\":\"123\"}");
        vendor.sync(new Bundle());
        db.open();
        Cursor c = db.getGroupNameByID(2);
        c.moveToFirst();
        assertEquals("Food", c.getString(c.getColumnIndex("Name")));
        c.close();
    }

    /** A photo whose file is gone, first or after an uploaded one, is not taken as uploaded: its row gets the retry stamp. */
    @Test
    public void photoWithoutItsFileIsNotTakenAsUploaded() throws Exception {
        StubVendor vendor = new StubVendor();
        db.open();
        long good = db.InsertGood(2, "Tea", "", 1000, 100);
        for (int n = 1; n <= 3; n++) {
            File photo = new File(app.getFilesDir(), "images/" + good + "_" + n + ".jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), new byte[]{1, 2, 3});
            db.AddPhoto(photo.getPath(), n, good, "1x1");
            if (n != 2) photo.delete();
        }
        vendor.sync(new Bundle());
        assertEquals("\u0001\u0002\u0003", vendor.api("images/" + good + "_2", null));
        assertEquals(Arrays.asList("111111111", "111111111"), Arrays.asList(photoStamp(good, 1), photoStamp(good, 3)));
    }

    /** A pass the server turns down (a token it does not know) is reported to the host as failed, so the host retries; a good pass is not. */
    @Test
    public void refusedSyncIsReportedToTheHost() throws Exception {
        StubVendor vendor = new StubVendor();
        assertFalse(vendor.sync(new Bundle()).hasError());
        AccountManager.get(app).setAuthToken(vendor.account, "Full access", "unknown");
        assertTrue(vendor.sync(new Bundle()).hasError());
    }

    @Test
    public void deactivatedPointGetsToast() throws Exception {
        StubVendor vendor = new StubVendor();
        TestSync screen = Robolectric.buildActivity(TestSync.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        vendor.api("points/" + Installation.id(app) + "/deactivate", "{}");
        screen.findViewById(R.id.btnSync).performClick();
        vendor.sync(ShadowContentResolver.getStatus(vendor.account, "by.telsara.minimarket.MyProvider").syncExtras);
        StubVendor.await(() -> ShadowToast.showedToast(screen.getString(R.string.notify_point_deactivated_on_server)));
    }

    private void anotherDeviceRenames(StubVendor vendor, long id, String name) throws Exception {
        JSONObject good = new JSONArray(vendor.api("goods-item/[" + id + "]", null)).getJSONObject(0);
        good.put("name", name).put("old_sync", good.getString("sync")).put("sync", "5" + id + "555").put("upcounter", 1);
        vendor.api("goods/" + id, good.toString());
    }

    private String photoStamp(long good, int number) {
        Cursor c = app.getContentResolver().query(MyProvider.PHOTOS_CONTENT_URI, new String[]{"SyncStamp"}, "GoodID = " + good + " AND Number = " + number, null, null);
        c.moveToFirst();
        String stamp = c.getString(0);
        c.close();
        return stamp;
    }

    private String name(long good) {
        Cursor c = db.fetchGoodByID(good);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex("Name"));
        c.close();
        return name;
    }
}
