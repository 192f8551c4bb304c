/*
 * Checks the deferred-payment history entry of the groups context menu with GroupsTest's helpers.
 * Bakery's bill is committed with the fourth commitBill flag true and Goods's with it false, and
 * only Bakery's entry opens TabHistory, with deferment set to 1.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsTradeTest {

    @Test
    public void groupDeferredHistoryOpensOnlyWithDeferredSales() {
        AppSQLData db = GroupsTest.db();
        long bakery = db.InsertGroup("Bakery", 0);
        db.transactSellMultiple("Few", GroupsTest.good(db, bakery, "Bread", 125, "", ""), bakery, 1000, 2000, 0, 125, "", "", 0, 0);
        db.commitBill(db.getOpenBillID(), 0, 0, true, false);
        // Goods has a sale too, but its bill has that flag false, so its deferred history must
        // still report nothing found.
        db.transactSellMultiple("Few", GroupsTest.good(db, GroupsTest.GOODS, "Milk", 125, "", ""), GroupsTest.GOODS, 1000, 2000, 0, 125, "", "", 0, 0);
        db.commitBill(db.getOpenBillID(), 0, 0, false, false);
        db.close();
        MainActivity activity = GroupsTest.tab("Tab2");
        GroupsTest.contextItem(activity, 0, R.string.history_deferment_group);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(bakery, history.getLongExtra("group_id", 0));
        assertEquals(1, history.getIntExtra("deferment", 0));

        GroupsTest.contextItem(activity, 1, R.string.history_deferment_group);
        assertEquals(activity.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }
}
