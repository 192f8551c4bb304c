/*
 * Creates the sync adapter once per process in onCreate, guarded by a static lock, and returns its
 * binder on every bind; onBind relies on onCreate having run first, which the service lifecycle
 * ensures.
 */
package by.telsara.minimarket.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync manager the app's sync adapter, one for the whole process.
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static MySyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new MySyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
