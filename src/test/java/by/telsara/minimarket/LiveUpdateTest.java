/*
 * Robolectric tests of live updates to the open main screen. The first test restarts the
 * application with StubVendor running so it opens a socket, waits for the first socket message,
 * then changes goods, a group, a client and the settings on the stub server and polls until each
 * change shows in the lists, the database or the add button. The second test needs no socket: it
 * sends the GOODS_UPDATED broadcast itself with two new goods and checks that both are listed. The
 * @After method closes any socket the application opened, so the connection does not outlive its
 * test.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    MyApplication app = MyApplication.getInstance();

    @After
    public void closeSocket() {
        // mSocket is null when no test opened a socket, as in the broadcast-only test.
        if (app.mSocket != null) app.mSocket.close();
    }

    /** Another device's changes and an admin's settings change arrive by socket and show in the open tabs. */
    @Test
    public void serverChangesReachOpenTabs() throws Exception {
        StubVendor vendor = new StubVendor();
        // The process starts again, now with the account: the app builds its socket and subscribes.
        app.onCreate();
        CountDownLatch subscribed = new CountDownLatch(1);
        // once() counts only the first "message" event, which the test takes as the subscription
        // being in place.
        app.mSocket.once("message", args -> subscribed.countDown());
        // Runs the main-looper work that onCreate queued, needed before the socket can connect and
        // subscribe.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if no message arrives within 8 seconds instead of hanging.
        assertTrue(subscribed.await(8, TimeUnit.SECONDS));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView goods = main.findViewById(R.id.elvGoods);

        // Each call writes a good on the stub server; the app learns of it through the socket and
        // the list refreshes.
        vendor.api("goods/1", good(1, "Apple", 0, 0));
        vendor.api("goods/2", good(2, "Bread", 0, 0));
        StubVendor.await(() -> names(goods).equals("Apple Bread "));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.notify_goods_updated_from_server)));
        // A rename, sent with a raised upcounter, replaces the old name in the list.
        vendor.api("goods/2", good(2, "Rye bread", 0, 1));
        StubVendor.await(() -> names(goods).equals("Apple Rye bread "));
        // marker 1 takes Rye bread out of the list, leaving only Apple.
        vendor.api("goods/2", good(2, "Rye bread", 1, 2));
        StubVendor.await(() -> names(goods).equals("Apple "));

        ListView groups = main.findViewById(R.id.lvGroup);
        vendor.api("groups/5", "{\"id\":5,\"name\":\"Fruit\",\"color\":\"ffff0000\",\"marker\":0,\"upcounter\":0,\"sync\":\"4242\"}");
        // A count of 2 means the new group now sits beside the one already listed.
        StubVendor.await(() -> groups.getAdapter().getCount() == 2);
        vendor.api("clients/1", "{\"id\":1,\"name\":\"Ann\",\"color\":\"ff0000ff\",\"marker\":0,\"upcounter\":0,\"sync\":\"4343\"}");
        AppSQLData db = new AppSQLData(app);
        // The client has no list on this screen, so the check polls the database; the cursor is
        // closed on every pass so polling leaks nothing.
        StubVendor.await(() -> {
            db.open();
            Cursor c = db.getClientNameByID(1);
            boolean found = c.moveToFirst();
            c.close();
            return found;
        });

        // Settings with g_add 0 hide the add-good button.
        vendor.api("settings", "{\"g_add\":0}");
        StubVendor.await(() -> main.findViewById(R.id.btnAddGood).getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.notify_settings_updated_from_server)));
    }

    /** One broadcast lists two new goods of a group the open tab does not show yet. */
    @Test
    public void severalGoodsOfANewGroupInOneBroadcastAreAllListed() {
        // Builds the main screen through GoodsTest, without starting a socket.
        MainActivity main = GoodsTest.main().get();
        ExpandableListView goods = main.findViewById(R.id.elvGoods);
        long apple = GoodsTest.good("Apple", 1000, 100);
        long pear = GoodsTest.good("Pear", 1000, 100);
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(String.valueOf(apple), String.valueOf(pear)));
        // The ids travel as an ArrayList of strings under GOODS_UPDATED_MESSAGE.
        main.sendBroadcast(new Intent(MyApplication.GOODS_UPDATED).putExtra(MyApplication.GOODS_UPDATED_MESSAGE, ids));
        GoodsTest.idle();
        // Both goods fall into one group, so the list has a single group after the broadcast.
        assertEquals(1, goods.getExpandableListAdapter().getGroupCount());
        assertEquals("Apple Pear ", names(goods));
    }

    /**
     * Builds a good's JSON in group 2 with amount 1000 and price 100; sync is upcounter+1, the id,
     * then "99", e.g. id 2 with upcounter 1 gives "2299".
     */
    private static String good(long id, String name, int marker, int upcounter) {
        return "{\"id\":" + id + ",\"group_id\":2,\"desc\":\"\",\"name\":\"" + name + "\",\"amount\":1000,\"price\":100,\"marker\":" + marker
                + ",\"upcounter\":" + upcounter + ",\"sync\":\"" + (upcounter + 1) + id + "99\"}";
    }

    /**
     * Lists child names in adapter order, each followed by a space, so two goods read "Apple Bread
     * " with a trailing space.
     */
    private static String names(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder names = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) names.append(((Goods) adapter.getChild(g, c)).getName()).append(' ');
        return names.toString();
    }
}
