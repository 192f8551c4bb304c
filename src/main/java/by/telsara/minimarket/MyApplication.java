/*
 * Holds app-wide state for the market client: a singleton reached through getInstance, the shared
 * AppSQLData helper, the signed-in account with its bearer token, and a Socket.IO connection over
 * which the server pushes change events. onCreate sets these up in a fixed order: the
 * image-storage preference, the database, the stored money locale, the account login, an
 * asynchronous token request, then the socket. Each socket event lists records that changed. The
 * handlers compare sync stamps where they update, fetch fresh rows through ParseComServer, write
 * them through the content provider and broadcast the affected ids under the action and extra-key
 * constants declared here. Currency handling turns a stored money unit number into a sign and an
 * ISO code from string resources and picks a default Locale to match, while static helpers report
 * storage space in readable units.
 */
package by.telsara.minimarket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import by.telsara.minimarket.syncadapter.MySyncAdapter;
import by.telsara.minimarket.syncadapter.ParseComServer;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the Application subclass, its onCreate runs once per process before any activity, service or
 * receiver of the app is created, which is why the singleton and the shared state are set up
 * there.
 */
public class MyApplication extends Application {

    /**
     * Filled from getPackageName in onCreate; it stays empty until then.
     */
    public static String package_name = "";

    /**
     * Broadcast action names, each paired with the extra key that carries its payload. This class
     * sends only the GOODS, GROUPS, CLIENTS and SETTINGS _UPDATED pairs, so created, updated and
     * deleted events for goods, groups and clients all go out under the _UPDATED action. The
     * settings extra holds permission tokens rather than ids.
     */
    public static final String BILLS_UPDATED = "by.telsara.minimarket.action.BILLS_UPDATED";
    public static final String BILLS_UPDATED_MESSAGE = "by.telsara.minimarket.action.BILLS_UPDATED_MESSAGE";
    public static final String BILLS_DELETED = "by.telsara.minimarket.action.BILLS_DELETED";
    public static final String BILLS_DELETED_MESSAGE = "by.telsara.minimarket.action.BILLS_DELETED_MESSAGE";
    public static final String GOODS_UPDATED = "by.telsara.minimarket.action.GOODS_UPDATED";
    public static final String GOODS_UPDATED_MESSAGE = "by.telsara.minimarket.action.GOODS_UPDATED_MESSAGE";
    public static final String GOODS_DELETED = "by.telsara.minimarket.action.GOODS_DELETED";
    public static final String GOODS_DELETED_MESSAGE = "by.telsara.minimarket.action.GOODS_DELETED_MESSAGE";
    public static final String TRANS_UPDATED = "by.telsara.minimarket.action.TRANS_UPDATED";
    public static final String TRANS_UPDATED_MESSAGE = "by.telsara.minimarket.action.TRANS_UPDATED_MESSAGE";
    public static final String TRANS_DELETED = "by.telsara.minimarket.action.TRANS_DELETED";
    public static final String TRANS_DELETED_MESSAGE = "by.telsara.minimarket.action.TRANS_DELETED_MESSAGE";
    public static final String GROUPS_UPDATED = "by.telsara.minimarket.action.GROUPS_UPDATED";
    public static final String GROUPS_UPDATED_MESSAGE = "by.telsara.minimarket.action.GROUPS_UPDATED_MESSAGE";
    public static final String GROUPS_DELETED = "by.telsara.minimarket.action.GROUPS_DELETED";
    public static final String GROUPS_DELETED_MESSAGE = "by.telsara.minimarket.action.GROUPS_DELETED_MESSAGE";
    public static final String SETTINGS_UPDATED = "by.telsara.minimarket.action.SETTINGS_UPDATED";
    public static final String SETTINGS_UPDATED_MESSAGE = "by.telsara.minimarket.action.SETTINGS_UPDATED_MESSAGE";
    public static final String CLIENTS_UPDATED = "by.telsara.minimarket.action.CLIENTS_UPDATED";
    public static final String CLIENTS_UPDATED_MESSAGE = "by.telsara.minimarket.action.CLIENTS_UPDATED_MESSAGE";
    public static final String CLIENTS_DELETED = "by.telsara.minimarket.action.CLIENTS_DELETED";
    public static final String CLIENTS_DELETED_MESSAGE = "by.telsara.minimarket.action.CLIENTS_DELETED_MESSAGE";
    public static final String PHOTOS_UPDATED = "by.telsara.minimarket.action.PHOTOS_UPDATED";
    public static final String PHOTOS_UPDATED_MESSAGE = "by.telsara.minimarket.action.PHOTOS_UPDATED_MESSAGE";
    public static final String PHOTOS_DELETED = "by.telsara.minimarket.action.PHOTOS_DELETED";
    public static final String PHOTOS_DELETED_MESSAGE = "by.telsara.minimarket.action.PHOTOS_DELETED_MESSAGE";


    /**
     * The token callback sets this to "Bearer " plus the raw token. It stays null until that
     * asynchronous request returns, and the socket handlers pass whatever it holds at event time
     * to the server calls.
     */
    public String authToken = null;
    private AccountManager mAccountManager;
    /**
     * Filled from Installation.id only when getSocket builds a socket, so it is null while no
     * socket exists.
     */
    public String deviceID = null;
    private static MyApplication singleton;
    /**
     * Name of the first account of the app's type, or empty when there is none. It forms the
     * subscribe channel and goes into every server request.
     */
    private String user_login = "";
    /**
     * Set by getLogin and replaced by the token callback; getSocket builds nothing while it is
     * null.
     */
    private Account mConnectedAccount;
    public AppSQLData db;
    /**
     * Created lazily by getSocket and reused for the rest of the process.
     */
    public Socket mSocket;
    /**
     * Reassigned by each socket handler before that handler reads or writes records.
     */
    private ContentProviderClient provider;
    private Activity mActivity;

    /**
     * Only updateMoneyUnitOnChange assigns this, from string resources; until then it is null, and
     * getMoneyUnit returns it as it stands.
     */
    private String mCurrencySign = null;
    /**
     * Becomes true once setMoneyLocale has made a locale the default for the current currency
     * code, and false when the code matched nothing.
     */
    private boolean mLocaleFromCurrencyIsoFound = false;

    /**
     * Returns null if called before onCreate has run.
     */
    public static MyApplication getInstance() {
        return singleton;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Assigned first, so any code reached from the later steps through getInstance gets this
        // object.
        singleton = this;
        package_name = getPackageName();
        Log.e("222", package_name);
        // Loads isImageStorageExternal before anything can read it.
        initImageStoragePrefInfo();
        db = new AppSQLData(getApplicationContext());
        // The helper must exist before this call, which opens it to read the stored locale and
        // applies that locale as the default early in start-up.
        getMoneyUnit();
        mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // getLogin and the token request both use mAccountManager, so all account work stays
        // inside this check.
        if (mAccountManager != null) {
            // getLogin also sets mConnectedAccount, which getSocket needs; with no account of this
            // type, no socket is built.
            user_login = getLogin();
            // The request is asynchronous, so the socket may connect and events may arrive before
            // authToken is set.
            getTokenForAccountCreateIfNeeded("by.telsara.minimarket.auth", "Full access");
            try {
                // getSocket returns null when no account is known, so connect is skipped in that
                // case. Any failure is printed and start-up goes on.
                Socket socket = getSocket();
                if (socket != null)
                    socket.connect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the IMAGE_STORAGE preference and is set true only for the stored value "1".
     */
    public boolean isImageStorageExternal = false;

    /**
     * Reads IMAGE_STORAGE from the private "MyPref" preferences and returns 0 or 1. A missing or
     * empty value is written back as "0" before returning 0. Any value other than "0" or "1"
     * returns 0 and leaves isImageStorageExternal as it was; for example, "2" gives 0 without
     * touching the flag.
     */
    public int initImageStoragePrefInfo(){
        SharedPreferences sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        String imageStoragePref = sp.getString("IMAGE_STORAGE", "");
        if (imageStoragePref.isEmpty()){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("IMAGE_STORAGE", "0");
            // apply writes to disk in the background, but the in-memory preferences already return
            // "0" to later reads.
            editor.apply();
            isImageStorageExternal = false;
            return 0;
        } else {
            if (imageStoragePref.equals("0")) {
                isImageStorageExternal = false;
                return 0;
            } else {
                if (imageStoragePref.equals("1")) {
                    isImageStorageExternal = true;
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state. A read-only mount reports a different state and yields
     * false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns mCurrencySign, which only updateMoneyUnitOnChange assigns. While the sign is null,
     * each call reads the stored money locale through the shared db helper and makes it the
     * default Locale. The result can therefore be null, and every call before a unit is known
     * re-reads the database.
     */
    public String getMoneyUnit(){
        if (mCurrencySign == null) {
            db.open();
            String moneyLocale = db.getMoneyLocale();
            db.close();
            try {
                // Only values with a language_country shape such as "ru_RU" are applied, as
                // language and country. An empty or plain value leaves the default locale unchanged.
                if (moneyLocale.length() > 0 && moneyLocale.contains("_"))
                    Locale.setDefault(new Locale(moneyLocale.split("_")[0], moneyLocale.split("_")[1]));
            } catch (Exception e){
                // A value without "_" is skipped by the check above. A value such as "ru_" splits
                // into a single part, and the index error lands here, leaving the default locale
                // unchanged.
                e.printStackTrace();
            }
        }
        return mCurrencySign;
    }

    /**
     * Reports whether the last setMoneyLocale call found a locale; false until one does.
     */
    public boolean isLocaleFromCurrencyFound(){
        return mLocaleFromCurrencyIsoFound;
    }

    /**
     * Reads the money unit number through its own AppSQLData instance and turns it into two
     * resource names. The sign's name is "__" plus the number padded to three digits, and the ISO
     * code's name adds one more leading underscore. A unit of 0 or below changes nothing. Any
     * lookup failure is caught, leaving the sign as before and setting no locale.
     */
    public void updateMoneyUnitOnChange(){
        AppSQLData mDb = new AppSQLData(getInstance());
        mDb.open();
        int unit = mDb.getMoneyUnit();
        mDb.close();
        if (unit > 0){
            String strId = String.valueOf(unit);
            // Pads to three digits: 7 becomes "007" and 42 becomes "042", while 123 and longer
            // values such as 1234 stay as they are.
            if (strId.length() == 1) strId = "00" + strId;
            else {
                if (strId.length() == 2) strId = "0" + strId;
            }
            // With unit 7 this gives "__007" for the sign and, below, "___007" for the ISO code.
            String str = "__" + strId;
            try {
                // currency sign and ISO code are looked up by resource name
                int resID = getResId(str, R.string.class);
                mCurrencySign = getResources().getString(resID);
                resID = getResId("_"+str, R.string.class);
                String result = getResources().getString(resID);
                Log.e("222", "ISO = " + result);
                // The resource text is compared against the currency codes of available locales
                // and the fallback table in setMoneyLocale.
                setMoneyLocale(result);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * First looks for an available locale whose currency formatter uses the given code; failing
     * that, a fixed table maps certain codes to a language and country, for example "BYN" to
     * ru_RU. An unknown code clears mLocaleFromCurrencyIsoFound and leaves the default Locale
     * alone. When a locale is chosen, it becomes the default and its toString form, such as
     * "ru_RU", is stored. That is the language_country shape getMoneyUnit splits on the next
     * start.
     */
    private void setMoneyLocale(String moneyISO){
        Locale locale = getLocale(moneyISO);
        if (locale != null) {
            Locale.setDefault(locale);
            mLocaleFromCurrencyIsoFound = true;
        } else {
            // Handles codes that no available locale reported; each case sets the default and
            // marks the lookup as found.
            switch (moneyISO){
                case "BND":
                    locale = new Locale("bt", "BT");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "SVC":
                    locale = new Locale("sv", "SV");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "RSD":
                    locale = new Locale("rs", "RS");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "MNT":
                    locale = new Locale("mn", "MN");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "BTN":
                    locale = new Locale("bn", "BN");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "BTC":
                    locale = new Locale("th", "TH");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "BYN":
                    locale = new Locale("ru", "RU");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "TMT":
                    locale = new Locale("tm", "TM");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "UZS":
                    locale = new Locale("uz", "UZ");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "MVR":
                    locale = new Locale("mv", "MV");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "TJS":
                    locale = new Locale("tj", "TJ");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                case "AZN":
                    locale = new Locale("az", "AZ");
                    Locale.setDefault(locale);
                    mLocaleFromCurrencyIsoFound = true;
                    break;
                // Leaves locale null, which is why the store step below is guarded by the flag
                // rather than by the variable.
                default:
                    mLocaleFromCurrencyIsoFound = false;
                    break;
            }
        }
        // Runs only after a locale was chosen, so locale is non-null here. The write goes through
        // a fresh AppSQLData instance, not the shared db.
        if (mLocaleFromCurrencyIsoFound) {
            // store the locale chosen for the currency
            AppSQLData mDb = new AppSQLData(getBaseContext());
            mDb.open();
            mDb.updateMoneyLocale(locale.toString());
            mDb.close();
        }
    }

    /**
     * Walks NumberFormat's available locales in order and returns the first whose currency
     * formatter reports the code. A code used by several countries, such as "EUR", therefore
     * yields whichever of them comes first; the method returns null if none match.
     */
    private static Locale getLocale(String strCode) {
        for (Locale locale : NumberFormat.getAvailableLocales()) {
            String code = NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
            if (strCode.equals(code)) {
                return locale;
            }
        }
        return null;
    }

    /**
     * Reads a static int field by name through reflection, which is how generated resource classes
     * such as R.string expose ids. It returns -1 when the field is missing or unreadable. The
     * argument to getInt is ignored for a static field.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds the socket once, lazily, and only when an account is known; later calls return the
     * same instance whether it is connected or not. Its URL is the native server address with
     * ":6001" appended. All listeners are attached here, before onCreate calls connect. If
     * IO.socket throws, mSocket stays null and the next call tries again.
     */
    public Socket getSocket() {
        if (mSocket == null){
            if (mConnectedAccount == null) return null;
            try {
                // deviceID is set only on this path and is later passed on to every server fetch
                // by the handlers.
                deviceID = Installation.id(this);
                Log.e("starting:", "starting");
                IO.Options options = new IO.Options();
                options.forceNew = true;
                mSocket = IO.socket(new Servers().getNativeServer() + ":6001");
                // Each time the connect event fires, the client subscribes to its per-user
                // channel; for login "shop1" the payload is {"channel":"update.shop1"}.
                mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.e("status:", "connected");
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("channel", "update." + user_login);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mSocket.emit("subscribe", jsonObject);
                    }
                }).on("created.goods", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Event names map to handlers by entity and action; created events insert,
                        // while updated and deleted events go through the stamp-comparing update
                        // handlers.
                        onGoodsCreate(args);
                    }
                }).on("updated.goods", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        onGoodsUpdate(args);
                    }
                }).on("deleted.goods", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Deleted goods take the update path: ids whose local sync stamp differs
                        // from the event's are fetched again and their rows rewritten.
                        onGoodsUpdate(args);
                    }
                }).on("created.groups", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        onGroupsCreate(args);
                    }
                }).on("updated.groups", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        onGroupsUpdate(args);
                    }
                }).on("deleted.groups", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Deleted groups likewise go to the update handler.
                        onGroupsUpdate(args);
                    }
                }).on("updated.settings", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Settings have only an updated event.
                        onSettingsUpdated(args);
                    }
                }).on("created.clients", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        onClientsCreate(args);
                    }
                }).on("updated.clients", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        onClientsUpdate(args);
                    }
                }).on("deleted.clients", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Deleted clients likewise go to the update handler.
                        onClientsUpdate(args);
                    }
                }).on("message", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Message, timeout and disconnect events are only logged and change no
                        // state.
                        Log.i("Socket", "message");
                    }
                }).on("connect_timeout", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.i("Socket", "timeout");
                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.e("status:", "disconnected");
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                Log.e("status:", "done with error");
            }
        }
        return mSocket;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Closes the shared helper; later readers such as getMoneyUnit call open on it first.
        db.close();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        db.close();
    }

    /**
     * Takes the first account of the app's type, in the order AccountManager returns them, and
     * records it in mConnectedAccount. With no such account it returns an empty string and leaves
     * mConnectedAccount untouched. mAccountManager must already be set.
     */
    public String getLogin(){
        String login = "";
        Account[] accounts = mAccountManager.getAccountsByType("by.telsara.minimarket.auth");
        if (accounts.length > 0) {
            mConnectedAccount = accounts[0];
            login = accounts[0].name;
        }
        return login;
    }

    /**
     * Requests a token for a matching account without passing an activity, so no sign-in screen is
     * started from here. No handler is given, so the callback runs on the main thread. authToken
     * is assigned straight from the result, so a result without a token sets it to null. A token
     * gets the "Bearer " prefix and rebuilds mConnectedAccount from the returned name. An
     * exception from getResult leaves both fields unchanged.
     */
    private void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType) {
        mAccountManager.getAuthTokenByFeatures(accountType, authTokenType,
                null, null, null, null,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bnd = null;
                        try {
                            bnd = future.getResult();
                            authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                            if (authToken != null) {
                                authToken = "Bearer " + authToken;
                                String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                                mConnectedAccount = new Account(accountName, "by.telsara.minimarket.auth");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                , null);
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Stores the activity reference for other components; this class does not read it.
     */
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Handles created.goods. args[1] carries JSON whose "info" array lists rows with g_id, sync
     * and upcounter. Every listed id is fetched from the server in one call, and each returned
     * item is inserted through the provider without any sync-stamp comparison. A row missing any
     * of those three keys throws, and the catch drops the whole batch.
     */
    private void onGoodsCreate(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            ArrayList<Long> goodsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                long counter = row.getLong("upcounter");
                goodsIDs.add(id);
            }
            // An empty info array fetches nothing and sends no broadcast.
            if (goodsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                // user_login, authToken and deviceID are read when the event arrives, so an event
                // received before the token callback sends the null token.
                List<Goods> fetchedGoods = service.getGoodsItem(user_login, goodsIDs, authToken, deviceID);
                ArrayList<String> updatedIds = new ArrayList<>();
                for (Goods row : fetchedGoods) {
                    ContentValues values = row.getContentValues();
                    provider.insert(MyProvider.GOODS_CONTENT_URI, values);
                    // The broadcast ids come from the fetched items, so an id the server did not
                    // return is not announced.
                    updatedIds.add(String.valueOf(row.getId()));
                }
                Intent intent = new Intent(GOODS_UPDATED);
                // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages that are in the stopped
                // state get the broadcast too.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(GOODS_UPDATED_MESSAGE, updatedIds);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles updated.goods and deleted.goods. For each listed g_id, the local row's sync stamp is
     * read through MySyncAdapter.getLocalGood, and only ids whose stamp is missing or differs from
     * the event's "sync" are refetched. For example, a local "a1" against an event "a1" skips the
     * id, while against "b2" it refetches. Fetched items overwrite the row with the matching _ID,
     * and their ids are broadcast under GOODS_UPDATED.
     */
    private void onGoodsUpdate(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            ArrayList<Long> goodsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                Goods goods = MySyncAdapter.getLocalGood(provider,id);
                if (goods.getSyncStamp() == null || !goods.getSyncStamp().equals(syncStamp)) {
                    goodsIDs.add(id);
                }
            }
            if (goodsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                List<Goods> fetchedGoods = service.getGoodsItem(user_login, goodsIDs, authToken, deviceID);
                ArrayList<String> updatedIds = new ArrayList<>();
                for (Goods row : fetchedGoods) {
                    ContentValues values = row.getContentValues();
                    // The selection is built from the numeric id, for example "_ID = 15", with no
                    // selection arguments.
                    String select = "_ID = " + row.getId();
                    provider.update(MyProvider.GOODS_CONTENT_URI, values, select, null);
                    updatedIds.add(String.valueOf(row.getId()));
                }
                Intent intent = new Intent(GOODS_UPDATED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(GOODS_UPDATED_MESSAGE, updatedIds);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as onGoodsUpdate for groups: compare each listed id's local sync
     * stamp, refetch the changed ones, update by _ID and broadcast the ids under GROUPS_UPDATED.
     */
    private void onGroupsUpdate(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            ArrayList<Long> groupsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                Groups groups = MySyncAdapter.getLocalGroup(provider,id);
                if (groups.getSyncStamp() == null || !groups.getSyncStamp().equals(syncStamp)) {
                    groupsIDs.add(id);
                }
            }
            if (groupsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                List<Groups> fetchedGroups = service.getGroupsItem(user_login, groupsIDs, authToken, deviceID);
                ArrayList<String> updatedIds = new ArrayList<>();
                for (Groups row : fetchedGroups) {
                    ContentValues values = row.getContentValues();
                    String select = "_ID = " + row.getId();
                    // A separate AppSQLData is opened and closed around each provider update,
                    // while the write itself goes through the provider.
                    AppSQLData db = new AppSQLData(getBaseContext());
                    db.open();
                    provider.update(MyProvider.GROUPS_CONTENT_URI, values, select, null);
                    db.close();
                    updatedIds.add(String.valueOf(row.getId()));
                }
                Intent intent = new Intent(GROUPS_UPDATED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(GROUPS_UPDATED_MESSAGE, updatedIds);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same stamp-compare, refetch and update-by-_ID flow to clients, announcing the
     * ids under CLIENTS_UPDATED.
     */
    private void onClientsUpdate(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            ArrayList<Long> clientsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                Clients clients = MySyncAdapter.getLocalClient(provider,id);
                if (clients.getSyncStamp() == null || !clients.getSyncStamp().equals(syncStamp)) {
                    clientsIDs.add(id);
                }
            }
            if (clientsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                List<Clients> fetchedClients = service.getClientsItem(user_login, clientsIDs, authToken, deviceID);
                ArrayList<String> updatedIds = new ArrayList<>();
                for (Clients row : fetchedClients) {
                    ContentValues values = row.getContentValues();
                    String select = "_ID = " + row.getId();
                    AppSQLData db = new AppSQLData(getBaseContext());
                    db.open();
                    provider.update(MyProvider.CLIENTS_CONTENT_URI, values, select, null);
                    db.close();
                    updatedIds.add(String.valueOf(row.getId()));
                }
                Intent intent = new Intent(CLIENTS_UPDATED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(CLIENTS_UPDATED_MESSAGE, updatedIds);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles created.groups like onGoodsCreate: every listed id is fetched and inserted, whatever
     * the local lookup returns, and the returned ids go out under GROUPS_UPDATED.
     */
    private void onGroupsCreate(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            ArrayList<Long> groupsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                Groups groups = MySyncAdapter.getLocalGroup(provider,id);
                groupsIDs.add(id);
            }
            if (groupsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                List<Groups> fetchedGroups = service.getGroupsItem(user_login, groupsIDs, authToken, deviceID);
                ArrayList<String> updatedIds = new ArrayList<>();
                for (Groups row : fetchedGroups) {
                    ContentValues values = row.getContentValues();
                    provider.insert(MyProvider.GROUPS_CONTENT_URI, values);
                    updatedIds.add(String.valueOf(row.getId()));
                }
                Intent intent = new Intent(GROUPS_UPDATED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(GROUPS_UPDATED_MESSAGE, updatedIds);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles created.clients the same way: every listed id is fetched and inserted regardless of
     * the local lookup, and the ids are announced under CLIENTS_UPDATED.
     */
    private void onClientsCreate(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            ArrayList<Long> clientsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                Clients clients = MySyncAdapter.getLocalClient(provider,id);
                clientsIDs.add(id);
            }
            if (clientsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                List<Clients> fetchedClients = service.getClientsItem(user_login, clientsIDs, authToken, deviceID);
                ArrayList<String> updatedIds = new ArrayList<>();
                for (Clients row : fetchedClients) {
                    ContentValues values = row.getContentValues();
                    provider.insert(MyProvider.CLIENTS_CONTENT_URI, values);
                    updatedIds.add(String.valueOf(row.getId()));
                }
                Intent intent = new Intent(CLIENTS_UPDATED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(CLIENTS_UPDATED_MESSAGE, updatedIds);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles updated.settings. Listed ids are checked against local sync stamps as in the other
     * update handlers, but if any differs, the server is asked for all settings rows, not just
     * those ids. Each returned row updates its local record by _ID, and its permission flags then
     * become tokens in a fixed order. The token list goes out under SETTINGS_UPDATED; with several
     * rows, each row's tokens follow the previous row's.
     */
    private void onSettingsUpdated(Object... args){
        try {
            JSONObject obj = new JSONObject(args[1].toString());
            provider = getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
            JSONArray info = obj.getJSONArray("info");
            List<Long> settingsIDs = new ArrayList();
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = new JSONObject(info.get(i).toString());
                long id = row.getLong("g_id");
                String syncStamp = row.getString("sync");
                Settings settings = MySyncAdapter.getLocalSettings(provider,id);
                if (settings.getSyncStamp() == null || !settings.getSyncStamp().equals(syncStamp)) {
                    settingsIDs.add(id);
                }
            }
            if (settingsIDs.size() > 0) {
                ParseComServer service = new ParseComServer();
                List<Settings> fetchedSettings = service.getSettingsItem(user_login, authToken, deviceID);
                ArrayList<String> mIDs = new ArrayList<>();
                for (Settings row : fetchedSettings) {
                    ContentValues values = row.getContentValues();
                    String select = "_ID = " + row.getId();
                    AppSQLData db = new AppSQLData(getBaseContext());
                    db.open();
                    provider.update(MyProvider.SETTINGS_CONTENT_URI, values, select, null);
                    db.close();
                    // Only the value 1 counts as granted: 1 gives "ADD_GOODS", while 0, 2 or -1
                    // all give "NO_ADD_GOODS". The same rule holds for each flag below.
                    if (row.getAddGood() == 1){
                        mIDs.add("ADD_GOODS");
                    } else {
                        mIDs.add("NO_ADD_GOODS");
                    }
                    if (row.getEditGood() == 1){
                        mIDs.add("EDIT_GOODS");
                    } else {
                        mIDs.add("NO_EDIT_GOODS");
                    }
                    if (row.getCopyGood() == 1){
                        mIDs.add("COPY_GOODS");
                    } else {
                        mIDs.add("NO_COPY_GOODS");
                    }
                    if (row.getMoveGood() == 1){
                        mIDs.add("MOVE_GOODS");
                    } else {
                        mIDs.add("NO_MOVE_GOODS");
                    }
                    if (row.getDeleteGood() == 1){
                        mIDs.add("DELETE_GOODS");
                    } else {
                        mIDs.add("NO_DELETE_GOODS");
                    }
                    if (row.getAddGroup() == 1){
                        mIDs.add("ADD_GROUPS");
                    } else {
                        mIDs.add("NO_ADD_GROUPS");
                    }
                    if (row.getEditGroup() == 1){
                        mIDs.add("EDIT_GROUPS");
                    } else {
                        mIDs.add("NO_EDIT_GROUPS");
                    }
                    if (row.getDeleteGroup() == 1){
                        mIDs.add("DELETE_GROUPS");
                    } else {
                        mIDs.add("NO_DELETE_GROUPS");
                    }
                    if (row.getDiscount() == 1){
                        mIDs.add("DISCOUNT");
                    } else {
                        mIDs.add("NO_DISCOUNT");
                    }
                    if (row.getReturn() == 1){
                        mIDs.add("RETURN_GOODS");
                    } else {
                        mIDs.add("NO_RETURN_GOODS");
                    }
                    if (row.getHistory() == 1){
                        mIDs.add("HISTORY_VIEW");
                    } else {
                        mIDs.add("NO_HISTORY_VIEW");
                    }
                    if (row.getAddClient() == 1){
                        mIDs.add("ADD_CLIENTS");
                    } else {
                        mIDs.add("NO_ADD_CLIENTS");
                    }
                    if (row.getEditClient() == 1){
                        mIDs.add("EDIT_CLIENTS");
                    } else {
                        mIDs.add("NO_EDIT_CLIENTS");
                    }
                    if (row.getDeleteClient() == 1){
                        mIDs.add("DELETE_CLIENTS");
                    } else {
                        mIDs.add("NO_DELETE_CLIENTS");
                    }
                    if (row.getEditChecks() == 1){
                        mIDs.add("EDIT_CHECKS");
                    } else {
                        mIDs.add("NO_EDIT_CHECKS");
                    }
                    if (row.getMakeDeferredPayments() == 1){
                        mIDs.add("USE_DEFERMENT");
                    } else {
                        mIDs.add("NO_USE_DEFERMENT");
                    }
                    if (row.getUseCustomerAccounting() == 1){
                        mIDs.add("USE_CUSTOMER_ACCOUNTING");
                    } else {
                        mIDs.add("NO_USE_CUSTOMER_ACCOUNTING");
                    }
                    if (row.getSpecifyCustomer() == 1){
                        mIDs.add("SPECIFY_CUSTOMER");
                    } else {
                        mIDs.add("NO_SPECIFY_CUSTOMER");
                    }
                    // The money unit is a number rather than a flag: any value above 0 adds
                    // MONEY_UNIT and reloads the sign and locale. updateMoneyUnitOnChange reads
                    // the unit through AppSQLData, not from this row, and it runs after the
                    // provider update above.
                    if (row.getMoneyUnit() > 0){
                        mIDs.add("MONEY_UNIT");
                        MyApplication.getInstance().updateMoneyUnitOnChange();
                    } else {
                        mIDs.add("NO_MONEY_UNIT");
                    }
                    if (row.getSelectMoneyUnit() == 1){
                        mIDs.add("SELECT_MONEY_UNIT");
                    } else {
                        mIDs.add("NO_SELECT_MONEY_UNIT");
                    }
                }
                Intent intent = new Intent(SETTINGS_UPDATED);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(SETTINGS_UPDATED_MESSAGE, mIDs);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Size of the partition holding the system directory, as block size times block count. The int
     * results are stored in long variables before multiplying, so the product is computed in long.
     */
    public long TotalMemory() {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }

    /**
     * Bytes available on that same system partition, from the available block count.
     */
    public long FreeMemory() {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return  blockSize * availableBlocks;
    }

    /**
     * Used bytes are total minus available; for example, 4096-byte blocks with 1000 total and 250
     * available give 3,072,000.
     */
    public long BusyMemory() {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        return totalBlocks * blockSize - availableBlocks * blockSize;
    }

    /**
     * Gives at most two decimals with no trailing zeros: 1.5 stays "1.5", 2.0 gives "2" and 1.234
     * gives "1.23". The symbols come from the default locale, so the decimal separator follows
     * whatever Locale setMoneyLocale or getMoneyUnit made the default.
     */
    public static String floatForm (double d)
    {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Picks the largest binary unit not above the size: 1536 gives "1.5 Kb", 1023 gives "1023
     * byte" and 3 GiB gives "3 Gb". Negative sizes fall into the byte branch.
     */
    public static String bytesToHuman (long size)
    {
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        // Eb is 2^60, which still fits in a long.
        long Eb = Pb * 1024;

        if (size <  Kb)                 return floatForm(        size     ) + " byte";
        if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " Kb";
        if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " Mb";
        if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " Gb";
        if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " Tb";
        if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " Pb";
        if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb";

        return "???";
    }

    /**
     * Free bytes on the data partition, or -1 if StatFs throws. From API 18 on, the long getters
     * are used; earlier versions cast both int values to long before multiplying, so the product
     * does not overflow int.
     */
    public static long getInternalAvailableSpace() {
        long availableSpace = -1L;

        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // restat reloads the figures for the path after the constructor has read them.
            stat.restat(Environment.getDataDirectory().getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            else availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableSpace;
    }

    /**
     * Reports free space on external storage, scaled by powers of 1024. digitGroups is the whole
     * part of the logarithm to base 1024: 1,572,864 bytes gives 2.06, so 2, and the text "1.5 MB".
     * Zero or less returns "0". The "#,##0.#" pattern keeps one decimal and uses the default
     * locale's grouping and decimal symbols.
     */
    public static String readableFileSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableSpace = 0L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else
            availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        if(availableSpace <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(availableSpace)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(availableSpace/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
