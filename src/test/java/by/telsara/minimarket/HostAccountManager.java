package by.telsara.minimarket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part of the account service that Robolectric's own account manager leaves out:
 * getAuthTokenByFeatures, which in the real AccountManager needs the system service. It does what
 * Android does: no account and an activity adds one, no account and no activity answers an empty
 * bundle, one account asks for its token.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            return activity == null ? getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, false, callback, handler)
                    : getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        if (activity != null) {
            return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
        }
        return answer(new Bundle(), callback, handler);
    }

    static AccountManagerFuture<Bundle> answer(final Bundle result, final AccountManagerCallback<Bundle> callback, Handler handler) {
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Bundle getResult() { return result; }
            public Bundle getResult(long timeout, TimeUnit unit) { return result; }
        };
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(future));
        }
        return future;
    }
}
