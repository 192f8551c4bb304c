/*
 * Robolectric tests of the account flow: first-start sign-in, offline and refused sign-ins, the
 * alias fetch after start, token lookup by the authenticator and by the sync adapter, and the
 * login screen for an account with neither token nor password. Sign-in and alias fetch run on
 * background threads, so the tests poll with waitFor; the token, "wrong login or password" and
 * "SH1" are server replies the tests expect.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import by.telsara.minimarket.authentication.Authenticator;
import by.telsara.minimarket.authentication.AuthenticatorActivity;
import by.telsara.minimarket.syncadapter.MySyncAdapter;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(context);
    /**
     * Same name and type as the account the login screen creates for login "shop1", so assertions
     * on shop1 see that account.
     */
    private final Account shop1 = new Account("shop1", "by.telsara.minimarket.auth");

    @Test
    public void firstStartSignsIn() throws Exception {
        // With no first-run marker, MainActivity is expected to start the login screen, which
        // loginScreen checks and then builds.
        AuthenticatorActivity login = loginScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        signIn(login, "shop1", "secret1");
        // finish() is the last step of finishLogin, so once the activity is finishing, the
        // account, token and marker have all been written.
        waitFor(login::isFinishing);

        assertEquals(1, accounts.getAccountsByType("by.telsara.minimarket.auth").length);
        assertNotNull(accounts.peekAuthToken(shop1, "Full access"));
        assertEquals("secret1", accounts.getPassword(shop1));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("123", context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("FIRST_RUN_MARKER", ""));
    }

    @Test
    public void signInOffline() throws Exception {
        AuthenticatorActivity login = loginScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Cleared after the screen is built, so only submit's isOnline check sees no network; the
        // toast then appears without background work, so no wait is needed.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn(login, "shop1", "secret1");
        assertEquals(context.getString(R.string.auth_error_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefused() throws Exception {
        AuthenticatorActivity login = loginScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        signIn(login, "shop1", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's message, carried through the thrown exception's message.
        assertEquals("wrong login or password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts.getAccountsByType("by.telsara.minimarket.auth").length);
    }

    @Test
    public void startFetchesAlias() throws Exception {
        accounts.addAccountExplicitly(shop1, "secret1", null);
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without GET_ACCOUNTS granted, the start is expected only to ask for the permission and
        // fetch nothing, as the null alias confirms.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(accounts.getUserData(shop1, "alias"));

        markFirstRunDone();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> accounts.getUserData(shop1, "alias") != null);

        assertEquals("SH1", accounts.getUserData(shop1, "alias"));
        // The alias is expected both in the account's user data and in the "alias" preferences.
        assertEquals("SH1", context.getSharedPreferences("alias", Context.MODE_PRIVATE).getString("Alias", ""));
    }

    @Test
    public void aliasFetchedWhenTokenComesLate() throws Exception {
        // A null password sends getAuthToken to the login screen, so the alias can only be fetched
        // after the later sign-in stores a token.
        accounts.addAccountExplicitly(shop1, null, null);
        markFirstRunDone();
        AuthenticatorActivity login = loginScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the user signs in a while later
        signIn(login, "shop1", "secret1");
        waitFor(() -> accounts.getUserData(shop1, "alias") != null);
        assertEquals("SH1", accounts.getUserData(shop1, "alias"));
    }

    @Test
    public void syncGetsTokenWithStoredPassword() {
        accounts.addAccountExplicitly(shop1, "secret1", null);
        Bundle extras = new Bundle();
        extras.putString("DeviceID", "test-device");
        // Called directly, not through the sync manager; the assertion checks that a token was got
        // with the stored password and then cached.
        new MySyncAdapter(context, true).onPerformSync(shop1, extras, "by.telsara.minimarket.MyProvider",
                context.getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider"), new SyncResult());
        assertNotNull(accounts.peekAuthToken(shop1, "Full access"));
    }

    @Test
    public void storedTokenAnswered() throws Exception {
        accounts.addAccountExplicitly(shop1, null, null);
        accounts.setAuthToken(shop1, "Full access", "T1");
        // A null response is enough, because a cached token is returned directly without using it.
        Bundle result = new Authenticator(context).getAuthToken(null, shop1, "Full access", null);
        assertEquals("T1", result.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void noTokenNoPasswordLeadsToLoginScreen() {
        accounts.addAccountExplicitly(shop1, null, null);
        markFirstRunDone();
        AuthenticatorActivity login = loginScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The pre-filled login shows the intent carried ARG_ACCOUNT_NAME from getAuthToken's
        // fallback.
        assertEquals("shop1", ((EditText) login.findViewById(R.id.etAuthLogin)).getText().toString());
    }

    private AuthenticatorActivity loginScreen(Activity from) {
        // Takes the intent the activity started instead of launching it, then builds the login
        // screen from that same intent so its extras are kept.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AuthenticatorActivity.class, started).setup().get();
    }

    private static void signIn(AuthenticatorActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.etAuthLogin)).setText(name);
        ((EditText) login.findViewById(R.id.etAuthPassword)).setText(password);
        login.findViewById(R.id.btnAuthSignIn).performClick();
    }

    /** The first run is done and the user has let the app see its accounts. */
    private void markFirstRunDone() {
        // Both are needed for MainActivity to get past the permission request and the first-run
        // login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
    }

    /** Bounded wait for the app's background threads, running what they post to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s; each round runs the main-thread tasks posted so
        // far, where onPostExecute runs. A timeout returns silently, so the next assertion reports
        // the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
