package by.telsara.minimarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import by.telsara.minimarket.syncadapter.MySyncAdapter;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a fresh vendor signed up on the stub server, its account added to the device as the
 * host's account service would, and plain HTTP calls that play another device or the vendor's admin.
 */
final class StubVendor {
    final String login = "t" + UUID.randomUUID().toString().substring(0, 8);
    final String token;
    final Account account = new Account(login, "by.telsara.minimarket.auth");

    StubVendor() throws Exception {
        token = new JSONObject(call("POST", "/api/v1/auth/signup", "{\"login\":\"" + login + "\",\"password\":\"pw\"}")).getString("token");
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(ctx)).addAccount(account);
        AccountManager.get(ctx).setPassword(account, "pw");
        AccountManager.get(ctx).setAuthToken(account, "Full access", token);
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
    }

    /** GET or POST (when json is given) under /api/v1/vendors/{login}/. */
    String api(String path, String json) throws Exception {
        return call(json == null ? "GET" : "POST", "/api/v1/vendors/" + login + "/" + path, json);
    }

    String call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("minimarket.server") + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    /** Runs the app's sync adapter for this account on a thread of its own, as the host's sync manager does; returns what the adapter reported. */
    SyncResult sync(Bundle extras) throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentProviderClient provider = ctx.getContentResolver().acquireContentProviderClient("by.telsara.minimarket.MyProvider");
        SyncResult result = new SyncResult();
        Thread host = new Thread(() -> new MySyncAdapter(ctx, true).onPerformSync(account, extras, "by.telsara.minimarket.MyProvider", provider, result));
        host.start();
        host.join(60000);
        provider.release();
        return result;
    }

    /** Runs the main looper until the condition holds; fails after a few seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
