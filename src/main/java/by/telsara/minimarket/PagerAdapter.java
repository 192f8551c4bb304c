/*
 * Supplies four tab fragments to a ViewPager by position and keeps references to the instances the
 * pager actually attaches. getItem builds a new fragment only when the FragmentManager holds none
 * for that position, and instantiateItem records whichever instance comes back.
 */
package by.telsara.minimarket;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class PagerAdapter extends FragmentPagerAdapter {
    private TabGoods mGoodsFragment;
    private TabGroups mGroupsFragment;
    private TabSearch mSearchFragment;


    private TabUchet mUchetFragment;





    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public PagerAdapter (FragmentManager manager) {
        super(manager);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a restored fragment instead of calling getItem, so caching
        // here captures the instance actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Positions must match getItem's order, or these casts fail.
        switch(position){
            case 0:
                mGoodsFragment = (TabGoods) fragment;
                break;
            case 1:
                mGroupsFragment = (TabGroups) fragment;
                break;
            case 2:
                mSearchFragment = (TabSearch) fragment;
                break;
            case 3:
                mUchetFragment = (TabUchet) fragment;
                break;
        }
        return fragment;
    }
    @Override
    public Fragment getItem(int pos) {
        switch(pos){
            case 0:
                return new TabGoods();
            case 1:
                return new TabGroups();
            case 2:
                return new TabSearch();
            case 3:
                return new TabUchet();
            default:
                break;
        }
        // Positions outside 0 to 3 give null; getCount keeps the pager within that range.
        return null;
    }

    @Override
    public int getCount() {
        return 4;
    }


    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged makes the pager re-attach all
        // pages.
        return POSITION_NONE;
    }




}
