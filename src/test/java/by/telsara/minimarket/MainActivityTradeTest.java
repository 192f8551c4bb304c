/*
 * Checks under Robolectric that the trade flavour's main screen, started with one good, reports
 * the by.telsara.trade package and shows the expected tabs and goods list.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTradeTest {

    @Test
    public void startsWithFourTabsAndTheGoodsListInTheTradeFlavour() {
        MainActivity activity = MainActivityTest.startWithOneGood();
        assertEquals("by.telsara.trade", activity.getPackageName());
        MainActivityTest.assertTabsAndGoods(activity);
    }
}
