/*
 * Covers the parts of the Goods tab tied to trade, reusing GoodsTest's helpers to seed goods, open
 * screens and read rows back through the content provider. One test sells part of a good with a
 * percent discount into the open bill and checks the dialog's figures, the bill sum and the stored
 * transaction. The other checks that a good's deferred history is offered only once a deferred
 * bill holds that good.
 */
package by.telsara.minimarket;

import static by.telsara.minimarket.GoodsTest.columns;
import static by.telsara.minimarket.GoodsTest.db;
import static by.telsara.minimarket.GoodsTest.good;
import static by.telsara.minimarket.GoodsTest.main;
import static by.telsara.minimarket.GoodsTest.ok;
import static by.telsara.minimarket.GoodsTest.pick;
import static by.telsara.minimarket.GoodsTest.row;
import static by.telsara.minimarket.GoodsTest.sellDialog;
import static by.telsara.minimarket.GoodsTest.type;
import static by.telsara.minimarket.GoodsTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The trade-only parts of the Goods tab: a sale with a discount, a good's deferred history. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTradeTest {

    @Test
    public void sellWithADiscountIntoTheOpenBill() {
        long milk = good("Milk", 5000, 250);
        AlertDialog sell = sellDialog(view(milk));
        // Ticking the checkbox reveals the discount bar.
        sell.findViewById(R.id.cbDiscountEnable).performClick();
        assertEquals(View.VISIBLE, sell.findViewById(R.id.sbDiscountBar).getVisibility());
        type(sell, R.id.etSearchPrice, "2");
        type(sell, R.id.etDiscountPercent, "10");
        // 2 units × $2.50 = $5.00; 10% off is $0.50, leaving $4.50.
        assertEquals("0.5 4.5", ((TextView) sell.findViewById(R.id.etSellGoodsDiscount)).getText() + " " + ((TextView) sell.findViewById(R.id.etSellGoodsSum)).getText());
        ok(sell);
        assertEquals("3000", GoodsTest.goods(milk, "Amount"));
        assertEquals(450, db().getOpenBillSum(db().getOpenBillID()));
        // The transaction stores amount 2000, the discounted unit price 225 and the 10 percent as
        // 1000.
        assertEquals("2000 225 1000 5", columns("trans", "Amount", "Price", "Discount", "Marker"));
    }

    @Test
    public void goodDeferredHistoryOpensOnlyWithDeferredSales() {
        long milk = good("Milk", 5000, 250);
        Activity main = main().get();
        View row = row(main.findViewById(R.id.elvGoods), ExpandableListView.getPackedPositionForChild(0, 0));
        pick(row, R.string.history_deferment_group);
        assertEquals(main.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
        AppSQLData db = db();
        db.transactSellMultiple("Few", milk, 2, 1000, 5000, 0, 250, "", "", 0, 0);
        // The sale goes into an open bill that is then committed with the fourth argument true,
        // which the history item below treats as deferred.
        db.commitBill(db.getOpenBillID(), 0, 0, true, false);
        pick(row, R.string.history_deferment_group);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(TabHistory.class.getName(), history.getComponent().getClassName());
        // The history screen gets the good's id and deferment set to 1.
        assertEquals(milk + " 1", history.getLongExtra("good_id", 0) + " " + history.getIntExtra("deferment", 0));
    }
}
