/*
 * Collects a login and password, signs in on a background task, and on success stores the account
 * and token in the AccountManager and returns the result to whoever started the screen. Intent
 * extras steer it: ARG_ACCOUNT_NAME pre-fills the login, ARG_IS_ADDING_NEW_ACCOUNT chooses adding
 * over updating, and the type extras go into what is stored. Failures show a toast and leave the
 * screen open.
 */
package by.telsara.minimarket.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import by.telsara.minimarket.R;

/**
 * The login screen of the account authenticator.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    /**
     * Extra keys shared with Authenticator, which fills them when it builds the intent for this
     * screen.
     */
    public final static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public final static String ARG_AUTH_TYPE = "AUTH_TYPE";
    public final static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public final static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    private AccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mAccountManager = AccountManager.get(getBaseContext());
        String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        if (accountName != null) {
            ((EditText) findViewById(R.id.etAuthLogin)).setText(accountName);
        }
        findViewById(R.id.btnAuthSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Signs in on a background thread; the result carries the token, or the server's message.
     */
    private void submit() {
        // Checked before any thread starts, so an offline attempt only shows a toast and changes
        // no account.
        if (!isOnline(this)) {
            Toast.makeText(this, R.string.auth_error_no_network, Toast.LENGTH_LONG).show();
            return;
        }
        final String login = ((EditText) findViewById(R.id.etAuthLogin)).getText().toString();
        final String password = ((EditText) findViewById(R.id.etAuthPassword)).getText().toString();
        final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
        final String authTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);

        // The sign-in blocks on the network, so it runs in doInBackground; onPostExecute then runs
        // on the main thread, where the toast and account updates happen.
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                Bundle data = new Bundle();
                try {
                    String authToken = new ParseComServerAuthenticate().userSignIn(login, password, authTokenType);
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, login);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                } catch (Exception e) {
                    // Any exception, including the server's refusal thrown by userSignIn, becomes
                    // KEY_ERROR_MESSAGE, which onPostExecute uses to pick the error path.
                    data.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
                }
                Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                if (intent.hasExtra(AccountManager.KEY_ERROR_MESSAGE)) {
                    Toast.makeText(AuthenticatorActivity.this, intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                } else {
                    finishLogin(intent, password, authTokenType);
                }
            }
        }.execute();
    }

    /**
     * Stores the account, its password and token, answers the account manager and marks the
     * first run as done, so that MainActivity stops asking for an account.
     */
    private void finishLogin(Intent intent, String password, String authTokenType) {
        Account account = new Account(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // A new account is added together with its password; for an existing one only the password
        // is replaced, since addAccountExplicitly does not add an account that already exists.
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            mAccountManager.addAccountExplicitly(account, password, null);
        } else {
            mAccountManager.setPassword(account, password);
        }
        // Caching the token lets Authenticator.getAuthToken answer from peekAuthToken next time
        // without signing in.
        mAccountManager.setAuthToken(account, authTokenType, intent.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // The authenticator result reaches the account manager caller when the activity finishes;
        // setResult serves a caller that used startActivityForResult.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // marker for later reads in this process.
        editor.putString("FIRST_RUN_MARKER", "123");
        editor.apply();
        finish();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }
}
