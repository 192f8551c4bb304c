package by.telsara.minimarket.async;

/**
 * Called on the UI thread when an UploadUserInfoTask has finished or was cancelled.
 */
public interface OnTaskCompleteListener {
    void onTaskComplete(UploadUserInfoTask task);
}
