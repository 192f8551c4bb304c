/*
 * Shows four tab fragments in a ViewPager that is kept in step with a TabHost whose tabs carry
 * only icons: swiping a page selects the matching tab, and tapping a tab moves the pager. On
 * creation a first-run marker in preferences decides the account path. Without the marker it
 * starts the add-account flow. With it, it takes the first account of the app's type and, if that
 * account has no "alias" user data, asks for an auth token and then fetches the alias from the
 * server. authToken and mConnectedAccount are shared between the token callback and the alias
 * fetch, which that callback starts once the token request completes.
 */
package by.telsara.minimarket;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import by.telsara.minimarket.authentication.AuthenticatorActivity;
import by.telsara.minimarket.syncadapter.ParseComServer;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, TabGroups.onUpdateGroupsEventListener, TabGoods.onUpdateGoodsEventListener, TabUchet.onUpdateUchetEventListener, ActionBar.OnNavigationListener {

    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    public TabHost mTabHost;
    /**
     * Keyed by the tags "Tab1" to "Tab4" and filled in initialiseTabHost; tab switching itself
     * goes by position, not by this map.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, MainActivity.TabInfo>();
    /**
     * Index of the visible page, updated by the extra page listener in initialiseViewPager and
     * saved and restored under "cur_page" across recreation.
     */
    private int current_fragment_id = 0;
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    private AccountManager mAccountManager;
    /**
     * Null until the token callback in getTokenForAccountCreateIfNeeded stores a token; getAlias
     * and the alias task skip the server call while it is still null.
     */
    public String authToken = null;
    private Account mConnectedAccount;
    AppSQLData db;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        return true;
    }

    //------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    //------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Only the first fragment in the manager's list that implements OnBackPressedListener gets
        // the press, and the activity's own back handling is then skipped entirely.
        OnBackPressedListener fragmentWithDialog = null;
        List<Fragment> fragments =  getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof  OnBackPressedListener) {
                fragmentWithDialog = (OnBackPressedListener) fragment;
                break;
            }
        }
        if (fragmentWithDialog != null)
            fragmentWithDialog.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_balance:
                startActivity(new Intent(this, TabBalance.class));
                break;
            case R.id.menu_info:
                startActivity(new Intent(this, TabInfoLocation.class));
                break;
            case R.id.menu_btn_settings:
                startActivity(new Intent(this, TabSettings.class));
                break;
            default:
                break;
        }
        // The result is always the superclass's, even for the three items handled above.
        return super.onOptionsItemSelected(item);
    }
    //-----------------------------------------------------------------------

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

    //------------------------------------------------------------------------

    private void addNewAccount(String accountType, String authTokenType) {
        // Passing the activity lets the account manager launch the authenticator screen itself;
        // the result bundle is only logged, and a cancel or error is printed and ignored.
        mAccountManager.addAccount(accountType, authTokenType, null, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bnd = future.getResult();
                    Log.d("udinic", "AddNewAccount Bundle is " + bnd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  , null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_viewpager_layout);
        // The tab host must exist before the saved tab tag is applied and before the pager is
        // built, because the pager's page-selected callback calls mTabHost.setCurrentTab.
        initialiseTabHost(savedInstanceState);
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        initialiseViewPager();


            // A false marker means the stored value is not "123", which includes a first launch
            // with nothing saved.
            if (loadMarker() == false) { // 1-запуск, зарегистрировать
                // уже существующий аккаунт
                mAccountManager = AccountManager.get(this);
                addNewAccount("by.telsara.minimarket.auth", "Full access");
            } else {
                mAccountManager = AccountManager.get(this); // указываем контекст, в этом коде
                // activity, получаем AccountManager:
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS }, 5);
                    return;
                }
                Account[] accounts = mAccountManager.getAccountsByType("by.telsara.minimarket.auth");
                if (accounts.length > 0) { // смотрим есть ли аккаутн который зарегистрирован в Authenticator
                    mConnectedAccount = accounts[0];
                    try {
                        // The alias is fetched only when the account has none stored; once
                        // onPostExecute saves it, later launches skip both the token request and
                        // the server call.
                        if (mAccountManager.getUserData(accounts[0], "alias") == null) {
                            // The token request is asynchronous; its callback fetches the alias
                            // once the token has arrived.
                            getTokenForAccountCreateIfNeeded("by.telsara.minimarket.auth", "Full access");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("cur_page", current_fragment_id);
        outState.putString("tab", mTabHost.getCurrentTabTag());
        // Restored in onRestoreInstanceState together with "cur_page"; the tab tag is read back in
        // onCreate instead.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the pager already exists; moving it fires onPageSelected, which
        // also selects the matching tab.
        current_fragment_id = savedInstanceState.getInt("cur_page");
        this.mViewPager.setCurrentItem(current_fragment_id, true);
        try {
            // Any exception from the action bar calls is printed and ignored, so restoring the
            // page never fails on it.
            if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
                try {
                    getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //------------------------------------------------------------------------
    private void initialiseViewPager() {
        mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
        mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
        // With four pages, a limit of 3 keeps every tab fragment alive while the user swipes.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(this.mPagerAdapter);
        // The activity stays the main listener and keeps the tab host in step, while the added
        // listener only records the position; both receive every page change.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                current_fragment_id = position;
            }
        });
    }

    @Override
    public void updateUchetEvent() {
        // All three fragment update events do the same thing: they ask the pager adapter to
        // refresh its pages.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateGroupsEvent() {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateGoodsEvent() {
        mPagerAdapter.notifyDataSetChanged();
    }
    //------------------------------------------------------------------------
    private void initialiseTabHost(Bundle args) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        String tag = "";
        int mIcon;

        Resources resTabs = getResources();
        getResources().getString(R.string.title_activity_tab_goods);
        mIcon = R.drawable.goods_icon;
        tag = "Tab1";
        // The indicator has an empty label and only an icon, so tabs are told apart by their
        // drawables.
        TabHost.TabSpec tabSpec1 = mTabHost.newTabSpec(tag).setIndicator("", resTabs.getDrawable(mIcon));
        // Every tab gets the same args bundle, which is the activity's saved state and is null on
        // a fresh start.
        TabInfo tabInfo1 = new TabInfo(tag, TabGoods.class, args);
        AddTab(this, mTabHost, tabSpec1,tabInfo1);
        mapTabInfo.put(tabInfo1.tag, tabInfo1);

        mIcon = R.drawable.groups_icon;
        tag = "Tab2";
        TabHost.TabSpec tabSpec2 = mTabHost.newTabSpec(tag).setIndicator("", resTabs.getDrawable(mIcon));
        TabInfo tabInfo2 = new TabInfo(tag, TabGroups.class, args);
        AddTab(this, mTabHost, tabSpec2,tabInfo2);
        mapTabInfo.put(tabInfo2.tag, tabInfo2);

        mIcon = R.drawable.search_icon;
        tag = "Tab3";
        TabHost.TabSpec tabSpec3 = mTabHost.newTabSpec(tag).setIndicator("", resTabs.getDrawable(mIcon));
        TabInfo tabInfo3 = new TabInfo(tag, TabSearch.class, args);
        AddTab(this, mTabHost, tabSpec3,tabInfo3);
        mapTabInfo.put(tabInfo3.tag, tabInfo3);

        mIcon = R.drawable.uchet_icon;
        tag = "Tab4";
        TabHost.TabSpec tabSpec4 = mTabHost.newTabSpec(tag).setIndicator("", resTabs.getDrawable(mIcon));
        TabInfo tabInfo4 = new TabInfo(tag, TabUchet.class, args);
        AddTab(this, mTabHost, tabSpec4,tabInfo4);
        mapTabInfo.put(tabInfo4.tag, tabInfo4);

        mTabHost.setOnTabChangedListener(this);
        new HostTab().setTab(mTabHost);
    }

    private static void AddTab(MainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Each tab gets an empty zero-size view from TabFactory, so the TabHost shows only its
        // indicators and the real content lives in the ViewPager.
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = this.mapTabInfo.get(tag);
        // The tab index is used directly as the page index, so tabs must be added in the same
        // order as the pager adapter's pages.
        int pos = this.mTabHost.getCurrentTab();
        try {
            mViewPager.setCurrentItem(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------
    class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;
        public TabFactory(Context context) {
            mContext = context;
        }
        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab calls onTabChanged, which sets the pager to this same position, so
        // both widgets end up on one index.
        mTabHost.setCurrentTab(position);
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
    //------------------------------------------------------------------------
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Every navigation selection is reported as handled without any action being taken.
        return true;
    }
    //-----------------
    private void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType) {
        // With the activity passed, the account manager may prompt the user to pick or add an
        // account; the result bundle carries the token and account name, and mConnectedAccount is
        // rebuilt from that name with the app's account type.
        mAccountManager.getAuthTokenByFeatures(accountType, authTokenType, null, this, null, null, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle bnd = null;
                try {
                    bnd = future.getResult();
                    authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    if (authToken != null) {
                        String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                        mConnectedAccount = new Account(accountName, "by.telsara.minimarket.auth");
                    }
                    Log.d("udinic", "GetTokenForAccount Bundle is " + bnd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getAlias(mConnectedAccount.name);
            }
        }, null);
    }
    //------------------
    public boolean loadMarker() {
        // True only when "FIRST_RUN_MARKER" holds exactly "123"; a missing key reads as "" and
        // gives false.
        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String mark = pref.getString("FIRST_RUN_MARKER", "");
        if (mark.length() > 0 && mark.equals("123")){
            return true;
        } else return false;
    }

    /**
     * Same test as loadMarker, applied to the "FIRST_RECOVERY_MARKER" key.
     */
    public boolean loadFirstRecoveryMarker() {
        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String mark = pref.getString("FIRST_RECOVERY_MARKER", "");
        if (mark.length() > 0 && mark.equals("123")){
            return true;
        } else return false;
    }
    //---------------------
    private void getAlias(final String login) {
        // When offline, a long centred toast is shown; when online but with no token yet, nothing
        // happens and no message is shown.
        if (AuthenticatorActivity.isOnline(MainActivity.this)) {
            String deviceId = Installation.id(MainActivity.this);

            if (authToken != null) {
                // The login is the name of the account the token came for (else the first account
                // found in onCreate), and the device id comes from Installation.id.
                checkForAlias(login, authToken, deviceId, this);
            }
        } else {
            Toast toast = Toast.makeText(MainActivity.this, this.getResources().getString(R.string.auth_error_no_network), Toast.LENGTH_LONG); // здесь указывается контекст, текст и длительность ее отображения.
            toast.setGravity(Gravity.CENTER, 0, 0); // указываем место появление Toase
            toast.show(); // отображаем сообщение
        }
    }

    private void checkForAlias(final String inst_name, final String authToken, final String deviceId , Context context) {

        class RecoverAliasFromServer extends AsyncTask<String, Void, Alias> {
            ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);


            @Override
            protected void onPreExecute() {
                // Checks the activity's field rather than the value passed in; cancelling here
                // means the alias is never fetched or stored on this run.
                if (MainActivity.this.authToken == null) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.auth_error_no_network), Toast.LENGTH_SHORT).show();
                    cancel(true);
                } else {
                    progressDialog.show();
                }

            }

            @Override
            protected Alias doInBackground(String... params) {
                ParseComServer parseComServer = new ParseComServer();
                Alias alias = null;

                String inst_name = params[0];
                // The server call expects the token with a "Bearer " prefix.
                String bearer = "Bearer " + params[1];
                String installation_id = params[2];

                try {
                    // If the call throws, the task returns a null alias, and onPostExecute then
                    // stores nothing.
                    alias = parseComServer.getUserAlias(inst_name, bearer, installation_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return alias;
            }

            @Override
            protected void onPostExecute(Alias alias) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    // A null alias throws inside this try, so neither the account data nor the
                    // preferences change; on success the alias is kept in two places: as account
                    // user data, which onCreate checks, and as preference "Alias" in the "alias"
                    // file.
                    mAccountManager.setUserData(mConnectedAccount, "alias", alias.getAlias());
                    SharedPreferences prefs = getSharedPreferences("alias", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Alias", alias.getAlias());
                    editor.apply();

                    // Pages are refreshed after storing the alias so any tab that reads it picks
                    // up the new value.
                    mPagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        try {
            new RecoverAliasFromServer().execute(inst_name, authToken, deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void saveRecoverMarker() {
        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FIRST_RECOVERY_MARKER", "zzz");
        editor.apply();
    }

}
