package by.telsara.minimarket.async;

import android.content.res.Resources;
import android.os.AsyncTask;

import by.telsara.minimarket.syncadapter.ParseComServer;

/**
 * Uploads the vendor's info to the server. Type 3 sends the certificate file at certPath; its
 * result is the server's Status, or null when the request failed. The token arrives without the
 * "Bearer " prefix, which is added here.
 */
public class UploadUserInfoTask extends AsyncTask<Void, Void, by.telsara.minimarket.network.Status> {

    private final int type;
    private final String login;
    private final String authToken;
    private final String deviceId;
    private final String certPath;
    // The manager that waits for this task; null while the task is carried across a
    // configuration change.
    private OnTaskCompleteListener mListener;

    public UploadUserInfoTask(Resources resources, int type, String login, String authToken, String deviceId, String certPath) {
        this.type = type;
        this.login = login;
        this.authToken = authToken;
        this.deviceId = deviceId;
        this.certPath = certPath;
    }

    void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
        mListener = listener;
    }

    @Override
    protected by.telsara.minimarket.network.Status doInBackground(Void... params) {
        by.telsara.minimarket.network.Status status = null;
        try {
            if (type == 3) {
                status = new ParseComServer().sendCert(login, "Bearer " + authToken, deviceId, certPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected void onPostExecute(by.telsara.minimarket.network.Status status) {
        if (mListener != null) {
            mListener.onTaskComplete(this);
        }
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onTaskComplete(this);
        }
    }
}
