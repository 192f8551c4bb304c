/*
 * Bound by the account system; each bind creates a new Authenticator and returns its binder,
 * through which account requests reach it.
 */
package by.telsara.minimarket.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account service the app's authenticator.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Authenticator authenticator = new Authenticator(this);
        return authenticator.getIBinder();
    }
}
