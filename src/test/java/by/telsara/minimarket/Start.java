/*
 * Prints the launcher activity's first screen as text instead of asserting anything. It resolves
 * the MAIN/LAUNCHER activity of the running flavour's package and builds it through its full
 * lifecycle. Then it prints the package and title, the first activity it started, the tab tags and
 * the fragment pages. Last come the rows of the goods and groups lists, each row's views flattened
 * into text.
 */
package by.telsara.minimarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric plays the Android host. It launches the activity that the
 * manifest names for MAIN/LAUNCHER, as the launcher would, and prints what its first screen shows.
 * Run it with: mvn -q test -Dtest=Start (once per flavour).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match. On an empty result, get(0) throws and nothing is printed.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getPackageName() + ": " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        // Only the first started activity is read and printed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        }
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        StringBuilder tags = new StringBuilder();
        // The pager's page count serves as the tab count. Pages are visited from last to first, so
        // the loop ends with tab 0 shown, and prepending keeps the tags in forward order. For
        // pages 0 to 2 the visits go 2, 1, 0 and the tags read " T0 T1 T2".
        for (int i = pager.getAdapter().getCount() - 1; i >= 0; i--) {
            tabs.setCurrentTab(i);
            tags.insert(0, " " + tabs.getCurrentTabTag());
        }
        System.out.println("tabs:" + tags + "; shown: " + tabs.getCurrentTabTag() + "; pages:");
        for (android.support.v4.app.Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            System.out.println("  " + page.getClass().getSimpleName());
        }
        ExpandableListView goods = (ExpandableListView) activity.findViewById(R.id.elvGoods);
        ExpandableListAdapter adapter = goods.getExpandableListAdapter();
        System.out.println("goods tab, " + adapter.getGroupCount() + " groups:");
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group row is built fresh by getGroupView, with no recycled view, and shown
            // collapsed.
            System.out.println("  " + texts(adapter.getGroupView(g, false, null, goods)) + ", " + adapter.getChildrenCount(g) + " goods");
        }
        ListView groups = (ListView) activity.findViewById(R.id.lvGroup);
        System.out.println("groups tab, " + groups.getAdapter().getCount() + " groups:");
        for (int g = 0; g < groups.getAdapter().getCount(); g++) {
            System.out.println("  " + texts(groups.getAdapter().getView(g, null, groups)));
        }
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView. A TextView returns
     * its own text without looking deeper. Other views contribute only through ViewGroup children
     * and otherwise give an empty string. A row with a TextView "Tea" and a TextView "3" yields
     * "Tea | 3".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are dropped, so no blank separators appear.
                if (text.length() > 0) out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }
}
