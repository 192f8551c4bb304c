/*
 * Couples one upload task with a progress dialog. setupTask shows the dialog and starts the task,
 * and the task reports back through onTaskComplete, which dismisses the dialog, clears the task
 * and forwards it to the caller's listener. Cancelling the dialog cancels the task, which then
 * reports the same way.
 */
package by.telsara.minimarket.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Runs an UploadUserInfoTask under a cancellable progress dialog and hands the finished task to
 * the listener. retainTask and handleRetainedTask carry a running task across a configuration
 * change.
 */
public class AsyncTaskManager implements OnTaskCompleteListener, DialogInterface.OnCancelListener {

    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;
    /**
     * Non-null only while a task runs under this manager; cleared on completion and handed out by
     * retainTask.
     */
    private UploadUserInfoTask mAsyncTask;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);
    }

    public void setupTask(UploadUserInfoTask asyncTask) {
        mAsyncTask = asyncTask;
        mAsyncTask.setOnTaskCompleteListener(this);
        mProgressDialog.show();
        mAsyncTask.execute();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the background thread; the task then runs onCancelled instead of
        // onPostExecute, and that still routes back through onTaskComplete.
        mAsyncTask.cancel(true);
    }

    @Override
    public void onTaskComplete(UploadUserInfoTask task) {
        mProgressDialog.dismiss();
        mAsyncTask = null;
        mTaskCompleteListener.onTaskComplete(task);
    }

    public Object retainTask() {
        if (mAsyncTask != null) {
            // Detaching the listener keeps the task from calling into the manager of the activity
            // being torn down; the dialog belongs to that activity, so it is dismissed too.
            mAsyncTask.setOnTaskCompleteListener(null);
            mProgressDialog.dismiss();
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Object instance) {
        if (instance instanceof UploadUserInfoTask) {
            UploadUserInfoTask task = (UploadUserInfoTask) instance;
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                // Finished while no activity was attached.
                mTaskCompleteListener.onTaskComplete(task);
            } else {
                // A still-running task is adopted by this new manager, which shows its own dialog
                // until the task reports.
                mAsyncTask = task;
                mAsyncTask.setOnTaskCompleteListener(this);
                mProgressDialog.show();
            }
        }
    }
}
