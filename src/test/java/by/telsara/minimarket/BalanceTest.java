/*
 * Checks that the balance tab fills its fields from the JSON the stub vendor serves and refills
 * them when the update-balance menu entry is tapped. The estimated-days, discount and account
 * views are read after the main looper has run.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Test
    public void balanceComesFromServerAndRefreshesFromMenu() throws Exception {
        // Each vendor.api call replaces the reply for "balance", so the second reply below is the
        // one the menu refresh receives.
        StubVendor vendor = new StubVendor();
        vendor.api("balance", "{\"account\":\"BY20 77\",\"balance\":\"95.50\",\"cost\":\"20.00\",\"discount\":\"15\"}");
        TabBalance screen = Robolectric.buildActivity(TabBalance.class).setup().get();
        // Runs 500 ms of posted main-looper work so the request started by setup can finish before
        // the text is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView days = screen.findViewById(R.id.tvBalanceEst), discount = screen.findViewById(R.id.tvBalanceDiscount);
        // The field fills asynchronously, so the test polls until it is non-empty instead of
        // asserting at once.
        StubVendor.await(() -> days.getText().length() > 0);
        // 95.50 over a cost of 20.00 is 4.775, shown as whole days: "4 дней".
        assertEquals("4 дней", days.getText().toString());
        assertEquals("(15% скидка)", discount.getText().toString());
        assertEquals("BY20 77", ((TextView) screen.findViewById(R.id.tvBalanceAccount)).getText().toString());

        // A device language without a country still shows the refreshed balance.
        Locale device = Locale.getDefault();
        // A language with no country part, set only for the refresh and restored in finally so
        // later tests keep the device locale.
        Locale.setDefault(new Locale("ru"));
        try {
            vendor.api("balance", "{\"balance\":\"5.00\",\"cost\":\"5.00\",\"discount\":\"0\"}");
            shadowOf(screen).clickMenuItem(R.id.update_balance);
            // 5.00 over 5.00 gives one day, which takes the singular word form.
            StubVendor.await(() -> days.getText().toString().equals("1 день"));
            // A discount of "0" hides the discount view.
            assertEquals(View.INVISIBLE, discount.getVisibility());
        } finally {
            Locale.setDefault(device);
        }
    }
}
