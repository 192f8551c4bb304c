/*
 * Serves a caller-built list of fragments to a ViewPager: each position indexes straight into the
 * list and the count is its size, so list order is page order and the list must not be null.
 */
package by.telsara.minimarket;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over pre-built history pages, one fragment per year.
 */
public class PagerAdapterHistory extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public PagerAdapterHistory(FragmentManager manager, List<Fragment> fragments) {
        super(manager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
