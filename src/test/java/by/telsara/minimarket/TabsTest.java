/*
 * Drives MainActivity under Robolectric: start() builds it past the first run with account access,
 * then the test checks that choosing a tab moves the ViewPager, that paging moves the tab
 * selection back, and that Back on the first page finishes it.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /** MainActivity past the first run (the marker the authenticator writes) with accounts visible, as the launcher starts it. */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The permission and the marker are set before buildActivity, so setup() sees them as it
        // runs the activity through create, start and resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("FIRST_RUN_MARKER", "123").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during setup, so the views are settled before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tabTapAndPageSwipeStayInStepAndBackInGoodsExits() {
        MainActivity activity = start();
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);

        // Robolectric's TabHost keeps no indicator views to click; a tap selects the tab by its tag.
        tabs.setCurrentTabByTag("Tab3");
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals("Tab2", tabs.getCurrentTabTag());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());

        // Back is pressed with the pager on page 0, where the asserts above leave it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
