/*
 * Shows sales history as one tab and one swipe page per year, filtered by the group, good, client
 * and deferment values from the launching intent. onCreate reads the years from AppSQLData into
 * year, then builds the TabHost tabs and the ViewPager pages from that same array. Because of
 * this, tab i and page i are the same year, and onTabChanged and onPageSelected keep them in step
 * by position. Each page is a TabHistorySales fragment that gets the year and the four filters as
 * string arguments; the tabs hold only empty views.
 */
package by.telsara.minimarket;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TabHistory extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	public TabHost mTabHost;

	private ViewPager mViewPager;
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private PagerAdapterHistory mPagerAdapter;
	/**
	 * Year strings in cursor order; an index here is both a tab position and a page position.
	 */
	String[] year;
	int yearCount;
	/**
	 * Above 0 selects the deferment title and is passed to each page as "param5".
	 */
	int deferment_marker = 0;
	/**
	 * A 0 id means no filter on that field.
	 */
	long group_id = 0;
	long good_id = 0;
	long client_id = 0;
	AppSQLData db = new AppSQLData(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_viewpager_layout);

		// Get the filters from the intent
		Intent intent = getIntent();
		group_id = intent.getLongExtra("group_id", 0);
		good_id = intent.getLongExtra("good_id", 0);
		client_id = intent.getLongExtra("client_id", 0);
		deferment_marker = intent.getIntExtra("deferment", 0);	
		db.open();
		Cursor cursor = db.getListOfYears(good_id, group_id, client_id,deferment_marker);
		
		yearCount = cursor.getCount();

		// Sized by getCount, so each cursor position from 0 to count-1 fits as an index.
		year = new String[yearCount];
		
		
			
		int cursor_key = cursor.getColumnIndex("_id");
		while (cursor.moveToNext()) {
			year[cursor.getPosition()] = cursor.getString(cursor_key);			
		}
		cursor.close();
		db.close();
		// Tabs must exist before the saved tab can be selected by tag. The pager is only created
		// afterwards, so the onTabChanged this triggers runs while mViewPager is still null.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
		}
		initialiseViewPager();
	}

	protected void onSaveInstanceState(Bundle outState) {
		// The tag is the year string, which lets the restore select the same year.
		outState.putString("tab", mTabHost.getCurrentTabTag()); // save the tab selected
		super.onSaveInstanceState(outState);
	}

	// this function used to set view pager with adapter
	private void initialiseViewPager() {

		List<Fragment> fragments = new Vector<Fragment>();

		// Each fragment receives all values as strings; for example group_id 5 is passed as "5" in
		// "param2".
		for (int x = 0; x < yearCount; x++) {
			Bundle args = new Bundle();
			args.putString("param1", year[x]);
			args.putString("param2", String.valueOf(group_id));
			args.putString("param3", String.valueOf(good_id));
			args.putString("param4", String.valueOf(client_id));
			args.putString("param5", String.valueOf(deferment_marker));
			fragments.add(Fragment.instantiate(this, TabHistorySales.class.getName(), args));
		}
		this.mPagerAdapter = new PagerAdapterHistory(super.getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
		// Keeps one page on each side of the current page alive.
		this.mViewPager.setOffscreenPageLimit(1);
	}

	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// The title follows the first positive filter, checked in the order group, client, good.
		// With none set, the default title stays. A positive deferment uses
		// history_deferment_group in every branch.
		if (group_id > 0) {
			db.open();
			Cursor cursor = db.getGroupNameByID(group_id);
			int cursor_key = cursor.getColumnIndex("Name");
			while (cursor.moveToNext()) {
				String group_name = cursor.getString(cursor_key);
				if(deferment_marker>0){
					setTitle(this.getResources().getString(R.string.history_deferment_group)+
							" - "+group_name);
				}else{
					setTitle(this.getResources().getString(R.string.title_activity_tab_history)+
							" - "+group_name);
				}
				
			}
			cursor.close();
			db.close();
		} else if (client_id > 0) {
			db.open();
			Cursor cursor = db.getClientNameByID(client_id);
			int cursor_key = cursor.getColumnIndex("Name");
			while (cursor.moveToNext()) {
				String client_name = cursor.getString(cursor_key);
				if(deferment_marker>0){
					setTitle(this.getResources().getString(R.string.history_deferment_group)+
							" - "+client_name);
				}else{
					setTitle(this.getResources().getString(R.string.title_activity_tab_history)+
							" - "+client_name);
				}
				
			}
			cursor.close();
			db.close();
		} else if (good_id > 0) {
			db.open();
			Cursor cursor = db.getGoodNameByID(good_id);
			int cursor_key = cursor.getColumnIndex("Name");
			while (cursor.moveToNext()) {
				String good_name = cursor.getString(cursor_key);
				if(deferment_marker>0){
					setTitle(this.getResources().getString(R.string.history_deferment_group)+
							" - "+good_name);
				}else{
					setTitle(this.getResources().getString(R.string.title_activity_tab_history)+
							" - "+good_name);
				}
				
			}
			cursor.close();
			db.close();
		}

		// Each tab's tag and label are the year string.
		for (int i = 0; i < yearCount; i++) {
			// create a tab for each year
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(year[i])).setIndicator(String.valueOf(year[i]));

			// setting tab information
			TabInfo info = new TabInfo(String.valueOf(year[i]), TabHistorySales.class, args);
			AddTab(this, this.mTabHost, tabSpec, info);
			this.mapTabInfo.put(info.tag, info);
		}
		// Set only after all tabs are added, so adding tabs does not call onTabChanged.
		mTabHost.setOnTabChangedListener(this);
	}

	private static void AddTab(TabHistory activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo info) {
		// Each tab gets a zero-sized placeholder View; the visible content comes from the pager.
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Switches the view pager to the page of the selected tab
	 */
	public void onTabChanged(String tag) {
		TabInfo newTab = this.mapTabInfo.get(tag);
		// Uses the tab position rather than the tag, which works because tabs and pages were built
		// from the same index.
		int pos = this.mTabHost.getCurrentTab();
		try{
			this.mViewPager.setCurrentItem(pos);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPageSelected(int position) {
		// Moves the tab to match the swiped page; the onTabChanged this triggers points the pager
		// at the page it already shows.
		this.mTabHost.setCurrentTab(position);
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageScrollStateChanged(int arg0) {

	}
	
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Holds the year tag and fragment arguments for each tab, keyed by tag in mapTabInfo.
	 */
	private class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}
}
