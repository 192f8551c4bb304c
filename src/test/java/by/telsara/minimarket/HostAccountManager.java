/*
 * Robolectric shadow of AccountManager that sends add-account and token requests for the app's
 * account type to the app's Authenticator and returns each as a Request future.
 * getAuthTokenByFeatures picks between adding an account and fetching a token, and both
 * getAuthToken overloads and blockingGetAuthToken go through token(). addAccount and token() each
 * build a Request first and give its AccountAuthenticatorResponse to the Authenticator, so a login
 * screen can finish the request later. A Request finishes once, wakes threads blocked in getResult
 * and posts the caller's callback to its handler. Tokens the Authenticator returns go into the
 * shadow's cache through setAuthToken, so the next request for the same account and token type is
 * answered from the cache.
 */
package by.telsara.minimarket;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import by.telsara.minimarket.authentication.Authenticator;

/**
 * The host's part of the account service that Robolectric's own account manager leaves out. It does
 * what Android does: getAuthTokenByFeatures (no account and an activity adds one, no account and no
 * activity answers an empty bundle, one account asks for its token); addAccount and getAuthToken
 * of the app's account type ask the app's authenticator, a token it answers is cached, and a
 * KEY_INTENT it answers is started from the caller's activity (the request then waits for the
 * login screen's answer) or handed back when there is no activity. Robolectric's
 * blockingGetAuthToken only reads the cache, so it is routed the same way.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * Only requests for this account type reach the app's Authenticator; addAccount passes any
     * other type to Robolectric, and token() answers other types from the cache alone.
     */
    static final String ACCOUNT_TYPE = "by.telsara.minimarket.auth";

    /**
     * features only matter when an account has to be added; an existing account is taken as it is,
     * without checking its features.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        // When several accounts exist, only the first one in the array is used.
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            // The activity decides which overload runs: with an activity a returned KEY_INTENT is
            // started, without one the intent comes back in the result bundle.
            return activity == null ? getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, false, callback, handler)
                    : getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        if (activity != null) {
            return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
        }
        // No account and no activity to start a login from: the future is done at once with an
        // empty bundle, so getResult does not block.
        return new Request(callback, handler).answer(new Bundle(), null);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!ACCOUNT_TYPE.equals(accountType)) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }
        // The Request has to exist before the Authenticator call because its response is passed
        // in, and the login screen started from a KEY_INTENT finishes the request through it.
        Request request = new Request(callback, handler);
        try {
            // If the Authenticator returns a KEY_INTENT and an activity is given, the intent is
            // started and the future stays pending; any other bundle finishes the request at once.
            return request.answer(new Authenticator(RuntimeEnvironment.getApplication())
                    .addAccount(request.response, accountType, authTokenType, requiredFeatures, addAccountOptions), activity);
        } catch (NetworkErrorException e) {
            // The network error is wrapped so that getResult throws it as an
            // AuthenticatorException, one of the two exception types the future declares.
            return request.fail(new AuthenticatorException(e));
        }
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // With an activity, a KEY_INTENT from the Authenticator is started rather than returned.
        return token(account, authTokenType, options, activity, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // notifyAuthFailure plays no part; the null activity means a KEY_INTENT comes back in the
        // bundle.
        return token(account, authTokenType, options, null, callback, handler);
    }

    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            // With a null activity every path in token() finishes the request before it returns,
            // so getResult does not wait and the main-thread check in getResult does not throw.
            return getAuthToken(account, authTokenType, null, notifyAuthFailure, null, null).getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            // Any failure, including an AuthenticatorException from getResult, becomes a null
            // token, so callers cannot tell an error apart from an account with no token.
            return null;
        }
    }

    /** A cached token answers at once; else the authenticator is asked and a token it gives is cached. */
    private AccountManagerFuture<Bundle> token(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(callback, handler);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // peekAuthToken reads only the cache, so a null here means no token is cached for this
        // account and token type.
        result.putString(AccountManager.KEY_AUTHTOKEN, peekAuthToken(account, authTokenType));
        // Accounts of other types are answered at once even when no token is cached, with
        // KEY_AUTHTOKEN null in the bundle.
        if (result.getString(AccountManager.KEY_AUTHTOKEN) != null || !ACCOUNT_TYPE.equals(account.type)) {
            return request.answer(result, null);
        }
        try {
            // The Authenticator's bundle replaces the prepared one, so the account name and type
            // reach the caller only if the Authenticator puts them in.
            result = new Authenticator(RuntimeEnvironment.getApplication()).getAuthToken(request.response, account, authTokenType, options);
        } catch (NetworkErrorException e) {
            return request.fail(new AuthenticatorException(e));
        }
        if (result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
            // Caching here means a second request for the same account and token type stops at the
            // cache check above and does not reach the Authenticator again.
            setAuthToken(account, authTokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
        }
        // A bundle without a token, for example one holding a KEY_INTENT, is either started from
        // the activity or returned, depending on whether an activity was given.
        return request.answer(result, activity);
    }

    /** One request to the account service: the authenticator's response (or the host) answers it. */
    static class Request implements AccountManagerFuture<Bundle> {
        /**
         * Null when the caller only wants to block on getResult.
         */
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /**
         * result, error and done are read and written only under this object's monitor, in finish,
         * isDone and getResult.
         */
        private Bundle result;
        private Exception error;
        private boolean done;

        /**
         * The Authenticator, or a login screen holding this response, reports its answer here;
         * onError turns ERROR_CODE_CANCELED into OperationCanceledException and any other code
         * into AuthenticatorException.
         */
        final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { finish(value, null); }
            public void onRequestContinued() { }
            public void onError(int code, String message) {
                finish(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message) : new AuthenticatorException(message));
            }
        });

        Request(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // Without a handler the callback is posted to the main looper, so under Robolectric it
            // runs only when that looper is idled.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        /** A KEY_INTENT with an activity is started and the request waits; anything else answers it. */
        Request answer(Bundle value, Activity activity) {
            // A null bundle finishes the request with a null result.
            Intent intent = value == null ? null : (Intent) value.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                // The request stays pending; only the response's onResult or onError finishes it
                // later.
                activity.startActivity(intent);
            } else {
                finish(value, null);
            }
            // Returning this lets each caller hand the request straight back as its future.
            return this;
        }

        Request fail(Exception e) {
            finish(null, e);
            return this;
        }

        private synchronized void finish(Bundle value, Exception e) {
            // Only the first answer counts; a later call, for example the Authenticator answering
            // both through the response and by its return value, is ignored.
            if (done) return;
            result = value;
            error = e;
            done = true;
            // Wakes any thread blocked in getResult.
            notifyAll();
            if (callback != null) {
                // The callback is posted instead of being run here, so it never runs while this
                // monitor is held and runs after the caller already has the future.
                handler.post(() -> callback.run(this));
            }
        }

        /**
         * Cancelling is not supported, so a pending request ends only through finish.
         */
        public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        public boolean isCancelled() { return false; }
        public synchronized boolean isDone() { return done; }

        public synchronized Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // As in Android, blocking on the main thread is refused, but only while the request is
            // still pending; a finished request can be read from any thread.
            if (!done && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("calling this from your main thread can lead to deadlock");
            }
            // The loop checks done again after each wake-up, so a spurious wake-up does not end
            // the wait.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is reported as a cancelled request.
                    throw new OperationCanceledException(e);
                }
            }
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            // Apart from cancellation, errors reach this point only as AuthenticatorException,
            // from fail() or from onError, so the cast holds.
            if (error != null) throw (AuthenticatorException) error;
            return result;
        }

        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is ignored; this waits as long as the untimed getResult.
            return getResult();
        }
    }
}
