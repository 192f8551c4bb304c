package by.telsara.minimarket;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of the content service that Robolectric's own content resolver leaves out:
 * sync-status listeners and the pending state, which in the real ContentResolver need the system
 * service. It hands out a handle and takes it back; no sync status changes under test, so the
 * observer is never called and no sync is left pending (tests run the sync adapter themselves).
 * Also the media scanner, which Android asks about a file:// camera output: it answers the file's
 * own uri, as the host here has no media store.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return new Object();
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    @Implementation
    protected Bundle call(String authority, String method, String arg, Bundle extras) {
        if ("media".equals(authority) && "scan_file".equals(method)) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        return super.call(Uri.parse("content://" + authority), method, arg, extras);
    }
}
