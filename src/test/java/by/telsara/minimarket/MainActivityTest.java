/*
 * Robolectric tests of the main screen's start-up and the Money and Amount number types.
 * startWithOneGood marks the first run as done, writes one good straight into the database and
 * builds MainActivity; assertTabsAndGoods then checks the four pages, the tab-to-page mapping and
 * how that good's row renders. The same two helpers serve the database-upgrade test, which first
 * writes an old version number into the database so that the next start goes through the upgrade.
 * Money works in hundredths and Amount in thousandths, and the unit checks pin the rounding and
 * that allocate's shares add back up to the whole.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity past the first run with one good of 2.5 pieces at 12.50 in the default group. */
    static MainActivity startWithOneGood() {
        // Tests in other classes can call these static helpers, so they take the context
        // themselves.
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so MainActivity sees the marker as soon as it is built.
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
        AppSQLData db = new AppSQLData(context);
        db.open();
        // The good goes into group 2 with name "Milk" and description "fresh", as the later
        // asserts expect.
        db.updateGood(2, db.getNullGood(), "Milk", "fresh", 2500, 0, 1250, 0, "A1", "");
        // Closed here so the activity opens the database on its own.
        db.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued start-up work so the lists are filled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void assertTabsAndGoods(MainActivity activity) {
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // The pager holds one page per tab.
        assertEquals(4, pager.getAdapter().getCount());
        tabs.setCurrentTabByTag("Tab4");
        // Tab tags map to pager pages from zero: Tab4 selects page 3 and Tab1 selects page 0.
        assertEquals(3, pager.getCurrentItem());
        tabs.setCurrentTabByTag("Tab1");
        assertEquals(0, pager.getCurrentItem());

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elvGoods);
        ExpandableListAdapter goods = list.getExpandableListAdapter();
        assertEquals(1, goods.getGroupCount());
        // The good's group is shown as "Goods".
        assertEquals("Goods", text(goods.getGroupView(0, true, null, list), R.id.tvGroupName));
        assertEquals(1, goods.getChildrenCount(0));
        android.view.View row = goods.getChildView(0, 0, true, null, list);
        // Rows are numbered from 1 before the name.
        assertEquals("1. Milk", text(row, R.id.tvGoodName));
        // Amounts are kept in thousandths and prices in hundredths: 2500 is 2.5, 1250 is 12.50.
        assertEquals("2.5 " + activity.getResources().getStringArray(R.array.amount_type)[0], text(row, R.id.tvGoodAmount));
        // Unit price $12.50 first, then in brackets the total for 2.5 pieces: 12.50 × 2.5 = 31.25.
        assertEquals("$12.50 ($31.25)", text(row, R.id.tvGoodPrice));
    }

    /**
     * Works on any view, including rows and group views the adapter builds.
     */
    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithFourTabsAndTheGoodsList() {
        assertTabsAndGoods(startWithOneGood());
    }

    @Test
    public void moneyAndAmountUnits() {
        // 12.5 becomes 1250 hundredths.
        assertEquals(1250, new Money(12.5, null).getLong());
        // The string 12.345 rounds to 12.35, and the delta of 0 demands that value exactly.
        assertEquals(12.35, new Money("12.345", null).getAmount(), 0);
        // 1250 hundredths times 2.5 pieces is 3125 hundredths, that is $31.25.
        assertEquals(3125, new Money(1250L, null).multiply(new Amount(2500L).getAmount()).getLong());
        // 1.2345 is 1234.5 thousandths, which rounds to 1235.
        assertEquals(1235, new Amount(1.2345).getLong());
    }

    @Test
    public void amountSharesAddUpToTheAmount() {
        // Cases include a negative amount and 5000000000, which is past the int range; for 10,
        // three shares must sum back to exactly 10 even though 10 does not split evenly by 3.
        for (long scaled : new long[]{10, -10, 5000000000L}) {
            long sum = 0;
            for (Amount share : new Amount(scaled).allocate(3)) sum += share.getLong();
            assertEquals(scaled, sum);
        }
    }

    /** An app update that raises the database version drops the old tables, makes them afresh, and the app starts. */
    @Test
    public void startsAfterTheDatabaseVersionIsRaised() {
        AppSQLData db = new AppSQLData(RuntimeEnvironment.getApplication());
        db.open();
        // Version 5 is written into the database file through the static mDB handle, so the next
        // open goes through the upgrade.
        AppSQLData.mDB.setVersion(5);
        db.close();
        // The start after the upgrade must look the same as a fresh start.
        assertTabsAndGoods(startWithOneGood());
    }
}
