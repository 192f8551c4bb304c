/*
 * Runs a screen that starts an account sync and restores the local store from the server's copy.
 * On create it asks for camera and storage permissions, reads the first account of the app's
 * account type, and requests a token; the callback stores it as authkey with a "Bearer " prefix
 * and enables both buttons. The sync button hands a request to the content framework and disables
 * the buttons for three seconds. The recovery button counts local rows and asks the server for its
 * counts through GetInfoFromRemote. On confirmation, RecoverSync wipes local data and starts one
 * download task per data kind, each inserting rows and writing stamps; the photo task also fetches
 * images and builds thumbnails.
 */
package by.telsara.minimarket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import by.telsara.minimarket.authentication.AuthenticatorActivity;
import by.telsara.minimarket.network.InfoAno;
import by.telsara.minimarket.syncadapter.ParseComServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TestSync extends Activity {

	/**
	 * Handle returned by addStatusChangeListener in onResume; onPause passes it back to remove
	 * that same listener.
	 */
	Object handleSyncObserver;

	private static final String KEY_RESULT = "result";
	/**
	 * Intent action that rec listens for while the activity is resumed; each broadcast with it
	 * shows the point-deactivated toast.
	 */
	public static final String REPLY_POINT_DEACTIVATED = "by.telsara.minimarket.action.POINT_DEACTIVATED";

	private ProgressDialog progressDialog;
	private AccountManager mAccountManager;
	private Account mConnectedAccount;
	Button btnSync;
	Button btnRecovery;
	ProgressBar pbSync;

	private String authToken = null;

	String USER_ALIAS = "";
	private String TAG = getClass().getSimpleName();
	/**
	 * Token from getTokenForAccountCreateIfNeeded, stored with a "Bearer " prefix. It stays null
	 * until the account manager callback runs, and every server task cancels itself while it is
	 * still null.
	 */
	private String authkey = null;
	/**
	 * Device id saved when recovery is clicked; GetInfoFromRemote passes it on to RecoverSync, and
	 * the photo task uses it for image downloads.
	 */
	private String ddeviceID = null;
	/**
	 * Opened on the recovery click only to count rows, then closed; the recovery tasks later
	 * insert through this same instance and open it before writing stamps.
	 */
	AppSQLData db;
	/**
	 * Context given to RecoverSync; each recovery task builds its progress dialog from it when the
	 * task object is created, so it must be set before any task is constructed.
	 */
	Context ctx;
	/**
	 * Base URL for the Retrofit client in GetInfoFromRemote, read once when the activity object is
	 * built.
	 */
	public String server_url = new Servers().getNativeServer();

	/**
	 * Both of the first two hold the first account's name from getLogin; user_login is sent as the
	 * first parameter of every server request.
	 */
	String user_alias = "";
	String user_login = "";
	String alias = "";
	/**
	 * Sum of local goods, groups, transactions, photos and bills taken on the recovery click; it
	 * is shown in the recovery dialog next to the server figures.
	 */
	private int local_ssum;

	/**
	 * Guards registerReceiver and unregisterReceiver so that repeated resume or pause calls
	 * neither register twice nor unregister a receiver that is not registered.
	 */
	private boolean broadcastRegistered;
	// Recovery vars
	TextView tvRestoreGoods, tvRestoreGroups, tvRestoreTrans, tvRestoreBills,
			tvRestorePhotos, tvRestoreClients;
	/**
	 * Progress bar inside the recovery dialog; RecoverSync binds it, and RecoverPhotosFromServer
	 * drives it with done and total values.
	 */
	ProgressBar pbRestore;

	/**
	 * Registered in onResume for active and pending sync changes; each callback is moved over to
	 * the UI thread.
	 */
	SyncStatusObserver syncObserver = new SyncStatusObserver() {
		public void onStatusChanged(int which) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	};
	/**
	 * Shows the point-deactivated toast for each REPLY_POINT_DEACTIVATED broadcast received while
	 * registered.
	 */
	BroadcastReceiver rec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(
					context,
					getResources().getString(
							R.string.notify_point_deactivated_on_server),
					Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * Registers rec for REPLY_POINT_DEACTIVATED only once; a second call before
	 * unregisterBroadcastReceiver does nothing because of broadcastRegistered.
	 */
	public void registerBroadcastReceiver() {
		if (!broadcastRegistered) {

			IntentFilter filter = new IntentFilter(REPLY_POINT_DEACTIVATED);
			registerReceiver(rec, filter);

			broadcastRegistered = true;

		}
	}

	/**
	 * Counterpart of registerBroadcastReceiver, called from onPause, so the receiver is live only
	 * between resume and pause.
	 */
	public void unregisterBroadcastReceiver() {
		if (broadcastRegistered) {

			unregisterReceiver(rec);
			broadcastRegistered = false;

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Watches both active and pending sync state; the handle is kept so onPause can remove
		// this exact listener.
		handleSyncObserver = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE
						| ContentResolver.SYNC_OBSERVER_TYPE_PENDING,
				syncObserver);

		registerBroadcastReceiver();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// The handle is null only if onResume has not run; in that case no removal is attempted.
		if (handleSyncObserver != null) {
			ContentResolver.removeStatusChangeListener(handleSyncObserver);
		}

		unregisterBroadcastReceiver();

	}

	Stack<Integer> st = new Stack<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features have to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.test_sync);
		mAccountManager = AccountManager.get(this);

		/***
		 * Разрешения для доступа к камере и к внешней SD
		 */
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

			// Runtime permission requests exist only from API 23; on older versions the
			// permissions are granted at install, so nothing is asked. Both requests use request
			// code 5.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// request permission
				requestPermissions(
						new String[] { android.Manifest.permission.CAMERA }, 5);
			}
		}
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// request permission
				requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5);
			}
		}

		// Install id from Installation. Both click listeners capture it and send it as the third
		// parameter of their server calls.
		String deviceID = Installation.id(this);

		progressDialog = new ProgressDialog(this);

		btnSync = (Button) findViewById(R.id.btnSync);
		btnRecovery = (Button) findViewById(R.id.btnRecoverySync);
		pbSync = (ProgressBar) findViewById(R.id.pbSync);

		// getLogin also sets mConnectedAccount to the first account, which the sync button needs.
		user_alias = getLogin();
		user_login = user_alias;
		
		try {
			// getAliasFromAccount returns null when the account lacks alias user data. toLowerCase
			// then throws, the exception is caught, and alias keeps its empty default.
			alias = getAliasFromAccount().toLowerCase();
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// Asynchronous: authkey and mConnectedAccount are set only in the callback, so the buttons
		// can be clicked before the token arrives.
		getTokenForAccountCreateIfNeeded("by.telsara.minimarket.auth",
				"Full access");

		btnRecovery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (AuthenticatorActivity.isOnline(TestSync.this)) {

					db = new AppSQLData(getBaseContext());
					db.open();

					// The local total adds five counts and leaves clients out. For example, 10
					// goods, 2 groups, 30 transactions, 4 photos and 5 bills give 51. The sum only
					// feeds the dialog text.
					int ssum = db.countGoods() + db.countGroups()
							+ db.countTransactions() + db.countPhotos()
							+ db.countBills();

					db.close();
					// Without a token this click only counts rows; no server request starts.
					if (authkey != null) {
						try {
							local_ssum = ssum;
							ddeviceID = deviceID;

							GetInfoFromRemote getInfo = new GetInfoFromRemote();

							// Reads the login again in case the account changed since onCreate.
							user_login = user_alias = getLogin();

							// Parameter order is login, token, device id, the same order
							// doInBackground forwards to countAllItems.
							getInfo.execute(user_login, authkey, deviceID);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					// Update UI accordingly
					Toast toast = Toast.makeText(
							TestSync.this,
							getResources().getString(
									R.string.auth_error_no_network),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			}
		});

		btnSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (AuthenticatorActivity.isOnline(TestSync.this)) {

					// mConnectedAccount comes from getLogin or from the token callback;
					// requestSync needs an account to target.
					if (mConnectedAccount == null) {
						Toast.makeText(TestSync.this,
								"Please connect first 12", Toast.LENGTH_SHORT)
								.show();
						return;
					}

					// Hides the spinner and re-enables both buttons three seconds later, whatever
					// happens to the sync; the delay is not tied to when the sync finishes.
					runOnUiThread(new Runnable() {
						public void run() {
							new Handler().postDelayed(new Runnable() {

								public void run() {

									// Actions to do after 3 seconds
									pbSync.setVisibility(View.INVISIBLE);
									btnSync.setEnabled(true);
									btnRecovery.setEnabled(true);

								}
							}, 3 * 1000);
						}
					});

					// Extras handed to the sync adapter along with the request for the provider
					// authority.
					Bundle settingsBundle = new Bundle();
					settingsBundle.putString("DeviceID", deviceID);
					settingsBundle.putInt("ForcedByButton", 123);
					ContentResolver.requestSync(mConnectedAccount,
							"by.telsara.minimarket.MyProvider", settingsBundle);

					// Disabled right after the request; the delayed runnable above turns them back
					// on.
					btnSync.setEnabled(false);
					btnRecovery.setEnabled(false);
					pbSync.setVisibility(View.VISIBLE);

				} else {
					// Update UI accordingly
					Toast toast = Toast.makeText(
							TestSync.this,
							getResources().getString(
									R.string.auth_error_no_network),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			}
		});

		// A launch intent with run_recovery set to "yes" clicks recovery after one second, giving
		// the token callback time to set authkey. If the token is still missing, the click only
		// counts rows.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				if ("yes".equals(extras.getString("run_recovery"))) {

					runOnUiThread(new Runnable() {
						public void run() {
							new Handler().postDelayed(new Runnable() {

								public void run() {
									// Actions to do after 1 seconds
									Log.e("zzz", "Authtoken present=" + (authkey != null));

									btnRecovery.callOnClick();

								}
							}, 1 * 1000);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void showOnDialogRecoverySync(int lsum, final int rsum, final int r_goods,
			final int r_groups, final int r_trans, final int r_photos,
			final int r_bills, final int r_clients, final String authtok, final String devID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.recovery_sync_server_data_found_title));
		// The text is an intro line, a blank line, six "label count" lines, a blank line, then
		// closing text with the local total in brackets, for example " (51) ".
		String mes = getResources().getString(
				R.string.recovery_sync_server_data_found_1)
				+ "\r\n\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_2_goods)
				+ " "
				+ r_goods
				+ "\r\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_2_groups)
				+ " "
				+ r_groups
				+ "\r\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_2_trans)
				+ " "
				+ r_trans
				+ "\r\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_2_checks)
				+ " "
				+ r_bills
				+ "\r\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_2_customers)
				+ " "
				+ r_clients
				+ "\r\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_2_photos)
				+ " "
				+ r_photos
				+ "\r\n\r\n"
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_3)
				+ " ("
				+ lsum
				+ ") "
				+ getResources().getString(
						R.string.recovery_sync_server_data_found_4);
		builder.setMessage(mes);

		builder.setNegativeButton(
				getResources().getString(
						R.string.recovery_sync_server_data_cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(
				getResources().getString(
						R.string.recovery_sync_server_data_recover_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RecoverSync(authtok, devID, r_goods, r_groups, r_trans, r_photos, r_bills, r_clients, TestSync.this);
					}
				});

		AlertDialog dlg = builder.create();

		// Dialog buttons exist only after show, so their backgrounds are set afterwards; getButton
		// returns null before the dialog is shown.
		dlg.show();

		// to set colors buttons
		Button buttonClose = dlg.getButton(AlertDialog.BUTTON_POSITIVE);

		buttonClose.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.red_button_invert));

		Button buttonNegative = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);

		buttonNegative.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.base_light_gray_color));
	}

	/**
	 * Copies in 1 KB chunks until read returns 0 or less, then closes both streams. Errors are
	 * printed rather than thrown, so the caller cannot tell a partial copy from a full one.
	 */
	private void copyInputStreamToFile(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The added
	 * separator keeps a sibling such as images2 from matching base images. Example: base /x/images
	 * with file /x/images/../a.jpg resolves to /x/a.jpg and fails the check.
	 */
	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Shown when the server reply status is anything other than 200 or 301.
	 */
	private void showOnDialogRecoverySyncEmpty() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.recovery_sync_server_data_empty_title));

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Lists transactions using each item's toString as the row text. Tapping a row does nothing
	 * because the item listener is null.
	 */
	private void showOnDialogTrans(String title, List<Trans> trans) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setAdapter(new ArrayAdapter<Trans>(this,
				android.R.layout.simple_list_item_1, trans), null);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Immutable pair of a percentage and a message.
	 */
	private static class TaskProgress {

		final int percentage;
		final String message;

		TaskProgress(int percentage, String message) {
			this.percentage = percentage;
			this.message = message;
		}
	}

	/**
	 * Asks the server for item counts using login, token and device id, then picks which dialog to
	 * show from the reply status.
	 */
	class GetInfoFromRemote extends
			AsyncTask<String, Void, by.telsara.minimarket.network.Status> {

		/**
		 * Built when the task object is created, on the UI thread, from server_url; Gson parses
		 * the reply into Status.
		 */
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(server_url)
				.addConverterFactory(GsonConverterFactory.create()).build();

		final InfoAno service = retrofit.create(InfoAno.class);

		@Override
		protected void onPreExecute() {
			// cancel marks the task as cancelled, so onPostExecute is not called and the progress
			// dialog never appears.
			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 9",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				progressDialog.show();

			}

		}

		protected by.telsara.minimarket.network.Status doInBackground(
				String... params) {
			// The call runs synchronously on the worker thread. A network or parse error returns
			// null, and so does a non-success HTTP code, because Retrofit's body is then null.
			try {
				Call<by.telsara.minimarket.network.Status> call = service
						.countAllItems(params[0], params[1], params[2]);
				Response<by.telsara.minimarket.network.Status> status = call
						.execute();

				return status.body();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(
				by.telsara.minimarket.network.Status status) {

			// The dialog is dismissed first. A null status then throws on getStatus, and the catch
			// skips every dialog.
			try {
				progressDialog.dismiss();
				int retrievedStatus = status.getStatus();
				switch (retrievedStatus) {
				// For 200, the message holds the server total and the stamp holds six counts split
				// by ";" in the order goods, groups, transactions, photos, bills, clients.
				// Example: message "41" and stamp "10;2;20;3;5;1" give r_goods 10 and r_clients 1.
				case 200:
					// success
					int serverCount = Integer.valueOf(status.getMessage());
					// A server total of 0 shows no dialog at all, not even the empty-data one.
					if (serverCount > 0) {
						String s0 = status.getStamp();
						String[] rs = s0.split(";");
						int r_goods = Integer.valueOf(rs[0]),
								r_groups = Integer.valueOf(rs[1]),
								r_trans = Integer.valueOf(rs[2]), r_photos = Integer
										.valueOf(rs[3]), r_bills = Integer
										.valueOf(rs[4]), r_clients = Integer
										.valueOf(rs[5]);

						showOnDialogRecoverySync(local_ssum, serverCount, r_goods,
								r_groups, r_trans, r_photos, r_bills,
								r_clients, authkey, ddeviceID);

					}

					break;
				case 301:
					// point was deactivated on a server side
					Toast.makeText(
							TestSync.this,
							getResources().getString(
									R.string.notify_point_deactivated_on_server),
							Toast.LENGTH_SHORT).show();

					break;
				default:
					showOnDialogRecoverySyncEmpty();
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// /////////////////////////////////////////////////////
	// Recovery

	public void RecoverSync(final String authtok, final String devID, final int r_goods,
			final int r_groups, final int r_trans, final int r_photos,
			final int r_bills, final int r_clients, Context act) {
		// Opens the progress dialog, wipes local data synchronously, then starts one task for each
		// kind whose server count is positive; kinds with a count of zero show "label 0" right
		// away. ctx must be assigned first because each task's field initializer builds its
		// ProgressDialog from it. The close button also finishes the activity.
		ctx = act;
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.rsync);

		dialog.setTitle(getResources().getString(R.string.settings_rsync_title));

		tvRestoreGoods = (TextView) dialog.findViewById(R.id.tvRestoreGoods);
		tvRestoreGroups = (TextView) dialog.findViewById(R.id.tvRestoreGroups);
		tvRestoreTrans = (TextView) dialog.findViewById(R.id.tvRestoreTrans);
		tvRestoreBills = (TextView) dialog.findViewById(R.id.tvRestoreBills);
		tvRestorePhotos = (TextView) dialog.findViewById(R.id.tvRestorePhotos);
		tvRestoreClients = (TextView) dialog
				.findViewById(R.id.tvRestoreClients);

		pbRestore = (ProgressBar) dialog.findViewById(R.id.pbRestoreImages);

		final Button btnRestoreClose = (Button) dialog
				.findViewById(R.id.btnRestoreClose);
		btnRestoreClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

				finish();

			}
		});
		dialog.show();
		
		try {
			// clean old data
			CleanOldData cod = new CleanOldData();
			cod.execute(act);

			// get() blocks the UI thread until the wipe finishes, so the recovery tasks below
			// never insert into tables that are still being truncated. Only a result of 123 lets
			// recovery continue. A null result from a failed wipe throws on unboxing; that
			// exception is caught below and stops recovery too.
			if (cod.get() != 123) {
				return;
			}

		} catch (Exception e2) {
			e2.printStackTrace();
			return;
		}
		// run goods sync
		if (r_goods > 0) {
			try {
				// From API 11, execute uses AsyncTask's serial executor, so the tasks started here
				// run one after another in start order. Each one inserts through the shared db
				// field.
				RecoverGoodsFromServer task = new RecoverGoodsFromServer();
				task.execute(user_login, authtok, devID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With zero on the server the line reads 0, and no check mark is added because no task
			// runs.
			tvRestoreGoods.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_goods)
					+ " 0");
		}

		// run groups sync

		if (r_groups > 0) {
			try {
				RecoverGroupsFromServer task = new RecoverGroupsFromServer();
				task.execute(user_login, authtok, devID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tvRestoreGroups.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_groups)
					+ " 0");
		}

		// run trans sync
		if (r_trans > 0) {
			try {
				RecoverTransFromServer task = new RecoverTransFromServer();
				task.execute(user_login, authtok, devID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tvRestoreTrans.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_trans)
					+ " 0");
		}

		// run bills sync

		if (r_bills > 0) {
			try {
				RecoverBillsFromServer task = new RecoverBillsFromServer();
				task.execute(user_login, authtok, devID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tvRestoreBills.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_checks)
					+ " 0");
		}

		// run client sync
		if (r_clients > 0) {
			try {
				RecoverClientsFromServer task = new RecoverClientsFromServer();
				task.execute(user_login, authtok, devID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tvRestoreClients.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_customers)
					+ " 0");
		}

		// run photos sync
		if (r_photos > 0) {
			try {
				RecoverPhotosFromServer task = new RecoverPhotosFromServer();
				task.execute(user_login, authtok, devID);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tvRestorePhotos.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_photos)
					+ " 0");
		}

	}

	private void showMessage(final String msg) {
		if (msg == null || msg.trim().equals(""))
			return;
	}

	/**
	 * Without the GET_ACCOUNTS permission it returns silently. Otherwise it lists accounts of the
	 * app's type by name, and a tap either invalidates or fetches that account's token, depending
	 * on invalidate.
	 */
	private void showAccountPicker(final String authTokenType, final boolean invalidate) {

		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		final Account availableAccounts[] = mAccountManager
				.getAccountsByType("by.telsara.minimarket.auth"); // ACCOUNT_TYPE);

		if (availableAccounts.length == 0) {
			Toast.makeText(this, "No accounts", Toast.LENGTH_SHORT).show();
		} else {
			String name[] = new String[availableAccounts.length];
			for (int i = 0; i < availableAccounts.length; i++) {
				name[i] = availableAccounts[i].name;
			}

			// Account picker
			new AlertDialog.Builder(this).setTitle("Pick Account")
					.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, name),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (invalidate)
										invalidateAuthToken(
												availableAccounts[which],
												authTokenType);
									else
										getExistingAccountAuthToken(
												availableAccounts[which],
												authTokenType);
								}
							}).show();
		}
	}

	/**
	 * Starts the account manager's add-account flow, passing this activity for any screens it
	 * needs; the callback only logs the result bundle's keys or the error.
	 */
	private void addNewAccount(String accountType, String authTokenType) {
		mAccountManager.addAccount(
				accountType, authTokenType, null, null, this,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bnd = future.getResult();
							showMessage("Account was created");
							Log.d("authtest",
									"AddNewAccount Bundle keys are " + bnd.keySet());

						} catch (Exception e) {
							e.printStackTrace();
							showMessage(e.getMessage());
						}
					}
				}, null);
	}

	/**
	 * getResult blocks until the account manager answers, so the wait runs on a new thread rather
	 * than the main one. Passing this activity lets the account manager start any login screen the
	 * authenticator asks for.
	 */
	private void getExistingAccountAuthToken(Account account,
			String authTokenType) {
		final AccountManagerFuture<Bundle> future = mAccountManager
				.getAuthToken(account, authTokenType, null, this, null, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bnd = future.getResult();

					for (String key : bnd.keySet()) {
						Log.d("authtest", "Bundle[" + key + "]");
					}

					final String authToken = bnd
							.getString(AccountManager.KEY_AUTHTOKEN);
					showMessage((authToken != null) ? "SUCCESS!\ntoken: "
							+ authToken : "FAIL");
					Log.d("authtest", "GetToken Bundle keys are " + bnd.keySet());

				} catch (Exception e) {
					e.printStackTrace();
					showMessage(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Fetches the current token first, because invalidation needs the token string. It then drops
	 * that token from the account manager's cache, so the next request goes back to the
	 * authenticator.
	 */
	private void invalidateAuthToken(final Account account,
			String authTokenType) {
		final AccountManagerFuture<Bundle> future = mAccountManager
				.getAuthToken(account, authTokenType, null, this, null, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bnd = future.getResult();

					final String authtoken = bnd
							.getString(AccountManager.KEY_AUTHTOKEN);
					mAccountManager.invalidateAuthToken(
							account.type, authtoken);

					showMessage(account.name + " invalidated");
				} catch (Exception e) {
					e.printStackTrace();
					showMessage(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Depth first: each subdirectory is emptied by recursion before its own delete, since
	 * File.delete fails on a directory that is not empty. The directory passed in is not deleted
	 * itself. For a missing directory listFiles returns null, and the resulting exception is
	 * absorbed by the catch.
	 */
	public void deleteFileAndDir(File dir) {
		File[] listFile = dir.listFiles();
		try {
			for (int i = 0; i < listFile.length; i++) {
				if (listFile[i].isDirectory()) {
					deleteFileAndDir(listFile[i]);
				}
				listFile[i].delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first account's name, or "" when there is none. As a side effect it sets
	 * mConnectedAccount to that account, and leaves it unchanged when no account exists.
	 */
	public String getLogin() {
		String n = "";
		mAccountManager = AccountManager.get(this);
		Account[] account = mAccountManager
				.getAccountsByType("by.telsara.minimarket.auth"); // ACCOUNT_TYPE

		if (account.length > 0) {
			mConnectedAccount = account[0];
			n = account[0].name;
		}

		return n;

	}

	/**
	 * Returns "" without the GET_ACCOUNTS permission, and null when no account exists or the alias
	 * key is missing; otherwise it returns the first account's alias user data.
	 */
	public String getAliasFromAccount() {
		AccountManager accountManager = AccountManager.get(this);

		if (ActivityCompat.checkSelfPermission(this,
				android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		Account[] account = accountManager
				.getAccountsByType("by.telsara.minimarket.auth"); // ACCOUNT_TYPE

		String n = null;
		if (account.length > 0) {
			n = accountManager.getUserData(account[0], "alias");
		}

		return n;
	}

	/**
	 * Requests an auth token for an account of the given type; the account
	 * manager adds a new account if none exists yet.
	 * 
	 * @param accountType
	 *            the account type of the account created by or passed to your
	 *            service
	 * @param authTokenType
	 *            the type of auth token you want to be passed to your service
	 */

	public void getTokenForAccountCreateIfNeeded(String accountType,
			String authTokenType) {
		// Passing this activity lets the account manager show an account chooser or an add-account
		// screen when needed. Because no handler is given, the callback runs on the main thread,
		// where it can touch views.
		mAccountManager
				.getAuthTokenByFeatures(accountType, authTokenType, null, this,
						null, null, new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								Bundle bnd = null;
								try {
									bnd = future.getResult();
									authkey = bnd
											.getString(AccountManager.KEY_AUTHTOKEN);
									String retrievedAccountName = bnd
											.getString(AccountManager.KEY_ACCOUNT_NAME);

									// Only a real token counts as connected. The "Bearer " prefix
									// is added once here, so "abc" becomes "Bearer abc".
									// mConnectedAccount is rebuilt from the returned name so it
									// matches the account the token belongs to.
									if (authkey != null) {
										authkey = "Bearer " + authkey;
										mConnectedAccount = new Account(
												retrievedAccountName,
												"by.telsara.minimarket.auth");
										initButtonsAfterConnect();
									}

									showMessage((authkey != null) ? "SUCCESS!\ntoken: "
											+ authkey : "FAIL");
									Log.d("authtest",
											"GetTokenForAccount Bundle keys are "
													+ bnd.keySet());

								} catch (Exception e) {
									e.printStackTrace();
									showMessage(e.getMessage());
								}
							}
						}, null);
	}

	// get refreshing status of synchronization
	private void refreshSyncStatus() {
		if (ContentResolver.isSyncActive(mConnectedAccount,
				"by.telsara.minimarket.MyProvider")
				|| ContentResolver.isSyncPending(mConnectedAccount,
						"by.telsara.minimarket.MyProvider")) {
		} else {
		}
	}

	/**
	 * Looks the buttons up again by id; these are the same views that btnSync and btnRecovery hold
	 * after setContentView.
	 */
	private void initButtonsAfterConnect() {
		findViewById(R.id.btnSync).setEnabled(true);
		findViewById(R.id.btnRecoverySync).setEnabled(true);

		refreshSyncStatus();
	}

	/**
	 * Decodes the file once to read its size, swapping width and height for a 90 or 270 rotation.
	 * It decodes again with a sample size from the short side: the height against 1024 when
	 * landscape, the width against 1280 otherwise. Example: 4000x3000 gives round(3000/1024)=3. It
	 * then rotates when oriented is positive and writes a JPEG at quality 90.
	 */
	public static void MakeBigImageFile(int oriented, String filepath, File dest) {

		int targetW, targetH;

		Bitmap img = BitmapFactory.decodeFile(filepath);
		if (oriented == 90 || oriented == 270) {
			// check for orientation
			targetW = img.getHeight();
			targetH = img.getWidth();
		} else {
			targetW = img.getWidth();
			targetH = img.getHeight();
		}

		img.recycle();

		// Math.round can give 0 for small images (a width of 500 gives round(0.39)=0);
		// BitmapFactory treats any sample size of 1 or less as 1.
		int scaleFactor = 1;
		if (targetW > targetH)

		{

			scaleFactor = Math.round((float) targetH / 1024);

		} else

		{

			scaleFactor = Math.round((float) targetW / 1280);

		}

		// Decode the image file into a downsampled Bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inSampleSize = scaleFactor;
		// RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha, which the JPEG
		// output would not keep anyway.
		bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bitmap = BitmapFactory.decodeFile(filepath, bmOptions);

		if (oriented > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(oriented);
			Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (bitmap != null) {
				// createBitmap can return the source object itself when the transform changes
				// nothing; recycling it then would destroy the result, hence the identity check.
				if (!bitmap.equals(bitmap2)) {
					bitmap.recycle();
					bitmap = bitmap2;
				}
			}
		}

		try {
			FileOutputStream out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads a frame drawable as a mutable bitmap, scales the photo to the frame size divided by
	 * 1.25, pastes its pixels at an offset derived from the frame width, and saves the frame as a
	 * PNG. Example: a 250x250 frame gives a 200x200 photo placed at x=round(250/9.8)=26,
	 * y=round(250/21.6)=12.
	 */
	public static void MakeThumbFromImageFile(Resources res, File src, File dest) {

		BitmapFactory.Options bmOptionsCut = new BitmapFactory.Options();
		// Mutable so that setPixels and the Canvas can write into the decoded drawable.
		bmOptionsCut.inMutable = true;

		Bitmap cutBitmap = BitmapFactory.decodeResource(res,
				R.drawable.xxx_empty_photo, bmOptionsCut);

		int cutH = cutBitmap.getHeight();
		int cutW = cutBitmap.getWidth();
		int h = Math.round( (float) cutH / (float)1.25);
		int w = Math.round( (float) cutW / (float)1.25);
		int IMAGE_OFFSET_X = Math.round((float)cutW / (float)9.8);
		int IMAGE_OFFSET_Y = Math.round((float)cutW / (float)21.6);

		Bitmap bitmap = getResizedThumbBitmap(BitmapFactory.decodeFile(src.getPath()), w, h);

		// The stride w assumes the scaled bitmap is w pixels wide.
		int[] pixels = new int[w * h];

		bitmap.getPixels(pixels, 0, w, 0, 0, bitmap.getWidth(),
				bitmap.getHeight());

		cutBitmap.setPixels(pixels, 0, w, IMAGE_OFFSET_X, IMAGE_OFFSET_Y, w, h);

		Canvas canvas = new Canvas(cutBitmap);

		canvas.drawColor(Color.TRANSPARENT);

		try {

			FileOutputStream out = new FileOutputStream(dest);
			cutBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			bitmap.recycle();
			cutBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scales by separate x and y factors, so the aspect ratio is not kept: 400x300 to 200x200 uses
	 * 0.5 and about 0.667. The input bitmap is recycled, so callers must not use it afterwards.
	 * Filtering is off.
	 */
	public static Bitmap getResizedThumbBitmap(Bitmap bitmap, int newWidth,
			int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Матрица для изменения параметров Bitmap
		Matrix matrix = new Matrix();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// Устанавливаем изменения для матрицы
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);

		bitmap.recycle();

		return resizedBitmap;
	}

	/**
	 * In each row, clears pixels equal to replaceThisColor from the left edge up to the first
	 * other color, then does the same from the right edge; only the edge runs become transparent.
	 * Example: A,A,B,A,A becomes 0,0,B,0,0, while A,B,A,B keeps its inner A. Matches compare the
	 * full ARGB value. The result is a new ARGB_4444 bitmap, and null input returns null.
	 */
	public static Bitmap createTransparentBitmapFromBitmap(Bitmap bitmap,
			int replaceThisColor) {
		if (bitmap != null) {
			int picw = bitmap.getWidth();
			int pich = bitmap.getHeight();
			int[] pixels = new int[picw * pich];
			bitmap.getPixels(pixels, 0, picw, 0, 0, picw, pich);
			for (int y = 0; y < pich; y++) {
				for (int x = 0; x < picw; x++) {
					int index = y * picw + x;
					int r = (pixels[index] >> 16) & 0xff;
					int g = (pixels[index] >> 8) & 0xff;
					int b = pixels[index] & 0xff;
					if (pixels[index] == replaceThisColor) {
						pixels[index] = 0x00000000;
					} else {
						break;
					}
				}
				for (int x = picw - 1; x >= 0; x--) {
					int index = y * picw + x;
					int r = (pixels[index] >> 16) & 0xff;
					int g = (pixels[index] >> 8) & 0xff;
					int b = pixels[index] & 0xff;
					if (pixels[index] == replaceThisColor) {
						pixels[index] = 0x00000000;
					} else {
						break;
					}
				}
			}

			// convert to bitmap:
			return Bitmap.createBitmap(pixels, picw, pich,
					Bitmap.Config.ARGB_4444);

		} else
			return null;
	}

	// ///////////////
	class CleanOldData extends AsyncTask<Context, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Deletes everything under the app's folder on external storage, recreates its images and
		 * thumbs subfolders, and truncates every database table. It returns 123 on success and
		 * null after any exception; RecoverSync reads this through get.
		 */
		@Override
		protected Integer doInBackground(Context... params) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory(),
						"/android/data/" + params[0].getPackageName() + "/");
				deleteFileAndDir(dir);

				dir = new File(Environment.getExternalStorageDirectory(),
						"/android/data/" + params[0].getPackageName()
								+ "/images");
				dir.mkdirs();
				dir = new File(Environment.getExternalStorageDirectory(),
						"/android/data/" + params[0].getPackageName()
								+ "/thumbs");
				dir.mkdirs();

				// A separate AppSQLData instance, distinct from the shared db field, opened here
				// to truncate the tables.
				AppSQLData cleanDb = new AppSQLData(params[0]);
				cleanDb.open();
				cleanDb.truncateAllTables();

				return 123;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Downloads all goods, inserts each into the Goods table through the shared db, and reports
	 * the running count. It then marks the line with a green check and writes the goods and root
	 * stamps.
	 */
	class RecoverGoodsFromServer extends AsyncTask<String, Integer, List<Goods>> {
		/**
		 * Built when the task object is created, so ctx must already hold a context; RecoverSync
		 * assigns it before creating any task.
		 */
		ProgressDialog progress = new ProgressDialog(TestSync.this.ctx);

		@Override
		protected void onPreExecute() {
			// The same token guard as the other tasks; cancelling skips doInBackground's result
			// handling in onPostExecute.
			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 3",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				try {
					// A failure while showing the dialog is printed, and the task still goes on.
					progress.getWindow().setGravity(Gravity.TOP);
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			tvRestoreGoods
					.setText(getResources().getString(
							R.string.recovery_sync_server_data_found_2_goods)
							+ " " + values[0]);

		}

		protected List<Goods> doInBackground(String... params) {
			ParseComServer parse = new ParseComServer();
			List<Goods> allgoods;
			try {
				// The whole list arrives before any insert. Progress is published after each row;
				// the third row publishes 3, which onProgressUpdate shows as "label 3".
				allgoods = parse.getGoods(params[0], params[1], params[2]);
				// save allgoods in local database
				for (int i = 0; i < allgoods.size(); i++) {
					ContentValues cv = allgoods.get(i).getContentValues();
					db.toInsert("Goods", cv);

					// using publishProgress instead toast (toast impossible
					// in doinbackground method)
					publishProgress(i + 1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, even one part way through the inserts, returns null; rows already
				// inserted stay in the table.
				return null;
			}
			return allgoods;
		}

		@Override
		protected void onPostExecute(final List<Goods> allGoods) {

			// A failed download or insert returns null: no check mark and no stamps then.
			if (allGoods == null) {
				progress.dismiss();
				return;
			}

			// The check mark is the last character, so the first span colors everything before it
			// black and the second colors the mark green.
			String str = tvRestoreGoods.getText() + " ✓";
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					spannableString.length() - 1, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
					spannableString.length() - 1, spannableString.length(), 0);
			tvRestoreGoods.setText(spannableString, TextView.BufferType.SPANNABLE);

			db.open();
			// Stamps are generated only after every row is inserted, so they reflect the restored
			// table.
			db.generateGoodsStamp();
			db.generateRootStamp("Goods");
			progress.dismiss();

		}
	}

	/**
	 * Same flow as the goods task, for the Groups table and its stamps.
	 */
	class RecoverGroupsFromServer extends
			AsyncTask<String, Integer, List<Groups>> {

		ProgressDialog progress = new ProgressDialog(TestSync.this.ctx);

		@Override
		protected void onPreExecute() {
			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 4",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				try {
					progress.getWindow().setGravity(Gravity.TOP);
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			tvRestoreGroups.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_groups)
					+ " " + values[0]);

		}

		protected List<Groups> doInBackground(String... params) {
			ParseComServer parse = new ParseComServer();
			List<Groups> allgroups;
			try {
				// Rows are inserted one by one, with a progress update after each, e.g. 2 of 2
				// shows "label 2".
				allgroups = parse.getGroups(params[0], params[1], params[2]);
				// save allgroups in local database
				for (int i = 0; i < allgroups.size(); i++) {
					ContentValues cv = allgroups.get(i).getContentValues();

					db.toInsert("Groups", cv);

					publishProgress(i + 1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return allgroups;
		}

		@Override
		protected void onPostExecute(final List<Groups> allgroups) {

			if (allgroups == null) {
				progress.dismiss();
				return;
			}

			String str = tvRestoreGroups.getText() + " ✓";
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					spannableString.length() - 1, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
					spannableString.length() - 1, spannableString.length(), 0);
			tvRestoreGroups.setText(spannableString, TextView.BufferType.SPANNABLE);

			db.open();
			db.generateGroupsStamp();
			db.generateRootStamp("Groups");
			progress.dismiss();

		}

	}

	// ///////////

	class RecoverTransFromServer extends
			AsyncTask<String, Integer, List<Trans>> {
		/**
		 * Same flow as the goods task; rows go to the Transactions table.
		 */
		ProgressDialog progress = new ProgressDialog(TestSync.this.ctx);

		@Override
		protected void onPreExecute() {
			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 5",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				try {
					progress.getWindow().setGravity(Gravity.TOP);
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			tvRestoreTrans
					.setText(getResources().getString(
							R.string.recovery_sync_server_data_found_2_trans)
							+ " " + values[0]);

		}

		protected List<Trans> doInBackground(String... params) {
			ParseComServer parse = new ParseComServer();
			List<Trans> alltrans;
			try {
				alltrans = parse.getTrans(params[0], params[1], params[2]);
				// save alltrans in local database
				for (int i = 0; i < alltrans.size(); i++) {
					ContentValues cv = alltrans.get(i).getContentValues();
					db.toInsert("Transactions", cv);
					publishProgress(i + 1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return alltrans;
		}

		@Override
		protected void onPostExecute(final List<Trans> alltrans) {

			if (alltrans == null) {
				progress.dismiss();
				return;
			}

			String str = tvRestoreTrans.getText() + " ✓";
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					spannableString.length() - 1, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
					spannableString.length() - 1, spannableString.length(), 0);
			tvRestoreTrans.setText(spannableString, TextView.BufferType.SPANNABLE);

			db.open();
			db.generateTransStamp();
			// The root stamp name here is "Trans", while the rows went to the "Transactions"
			// table.
			db.generateRootStamp("Trans");
			progress.dismiss();

		}
	}

	/**
	 * Same flow as the goods task, for the Bills table; its line uses the checks label.
	 */
	class RecoverBillsFromServer extends
			AsyncTask<String, Integer, List<Bills>> {
		ProgressDialog progress = new ProgressDialog(TestSync.this.ctx);

		@Override
		protected void onPreExecute() {
			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 3",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				try {
					progress.getWindow().setGravity(Gravity.TOP);
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			tvRestoreBills
					.setText(getResources().getString(
							R.string.recovery_sync_server_data_found_2_checks)
							+ " " + values[0]);

		}

		protected List<Bills> doInBackground(String... params) {
			ParseComServer parse = new ParseComServer();
			List<Bills> allbills;
			try {
				allbills = parse.getBills(params[0], params[1], params[2]);
				// save allbills in local database
				for (int i = 0; i < allbills.size(); i++) {
					ContentValues cv = allbills.get(i).getContentValues();
					db.toInsert("Bills", cv);
					publishProgress(i + 1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return allbills;
		}

		@Override
		protected void onPostExecute(final List<Bills> allbills) {

			if (allbills == null) {
				progress.dismiss();
				return;
			}

			String str = tvRestoreBills.getText() + " ✓";
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					spannableString.length() - 1, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
					spannableString.length() - 1, spannableString.length(), 0);
			tvRestoreBills.setText(spannableString, TextView.BufferType.SPANNABLE);

			db.open();
			db.generateBillsStamp();
			db.generateRootStamp("Bills");
			progress.dismiss();

		}
	}

	// Clients

	private class RecoverClientsFromServer extends
			AsyncTask<String, Integer, List<Clients>> {
		/**
		 * Same flow as the goods task, for the Clients table and its stamps.
		 */
		ProgressDialog progress = new ProgressDialog(TestSync.this.ctx);

		@Override
		protected void onPreExecute() {
			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 3",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				try {
					progress.getWindow().setGravity(Gravity.TOP);
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			tvRestoreClients.setText(getResources().getString(
					R.string.recovery_sync_server_data_found_2_customers)
					+ " " + values[0]);

		}

		protected List<Clients> doInBackground(String... params) {
			ParseComServer parse = new ParseComServer();
			List<Clients> allClients;
			try {
				allClients = parse.getClients(params[0], params[1], params[2]);

				// save allClients in local database
				for (int i = 0; i < allClients.size(); i++) {
					ContentValues cv = allClients.get(i).getContentValues();

					db.toInsert("Clients", cv);

					publishProgress(i + 1);

				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return allClients;
		}

		@Override
		protected void onPostExecute(final List<Clients> allClients) {

			if (allClients == null) {
				progress.dismiss();
				return;
			}

			String str = tvRestoreClients.getText() + " ✓";
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					spannableString.length() - 1, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
					spannableString.length() - 1, spannableString.length(), 0);
			tvRestoreClients.setText(spannableString, TextView.BufferType.SPANNABLE);

			db.open();
			db.generateClientsStamp();
			db.generateRootStamp("Clients");
			progress.dismiss();

		}
	}

	/**
	 * Downloads the photo list and inserts each row, then fetches each image file and builds its
	 * thumbnail; progress reports photos done and the total for the bar.
	 */
	class RecoverPhotosFromServer extends
			AsyncTask<String, Integer, List<Photos>> {
		ProgressDialog progress = new ProgressDialog(TestSync.this.ctx);

		int initPath = 0;
		boolean isExternalStorageWritable = false;

		@Override
		protected void onPreExecute() {
			// Storage settings are read on the UI thread before the download starts; a positive
			// initPath selects external storage.
			initPath = MyApplication.getInstance().initImageStoragePrefInfo();
			if (initPath > 0) {
				isExternalStorageWritable = MyApplication.getInstance()
						.isExternalStorageWritable();
			}

			if (authkey == null) {

				Toast.makeText(TestSync.this, "Please connect first 7",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				try {
					progress.getWindow().setGravity(Gravity.TOP);
					progress.show();
					pbRestore.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// values[0] is photos handled so far and values[1] the total. For 4 of 9 it sets max
			// 9, progress 4 and the text "label 4/9".
			pbRestore.setMax(values[1]);
			pbRestore.setProgress(values[0]);
			tvRestorePhotos
					.setText(getResources().getString(
							R.string.recovery_sync_server_data_found_2_photos)
							+ " " + values[0] + "/" + values[1]);

		}

		protected List<Photos> doInBackground(String... params) {
			ParseComServer parse = new ParseComServer();
			List<Photos> photos;
			try {
				photos = parse.getPhotos(params[0], params[1], params[2]);

				// save photos in local database
				for (int i = 0; i < photos.size(); i++) {
					ContentValues cv = photos.get(i).getContentValues();

					db.toInsert("Photos", cv);

					try {
						File folder = null;
						File folderT = null;

						// External folders are used only when initPath is positive and storage is
						// writable. When initPath is positive but storage is not writable, folder
						// stays null, folder.exists throws, and the inner catch skips the photo,
						// whose row is already inserted.
						if (initPath > 0) {
							if (isExternalStorageWritable) {
								folder = new File(
										Environment.getExternalStorageDirectory(),
										"/android/data/" + getPackageName()
												+ "/files/images");

								folderT = new File(
										Environment.getExternalStorageDirectory(),
										"/android/data/" + getPackageName()
												+ "/files/thumbs");
							}
						} else {
							folder = new File(getApplicationContext()
									.getFilesDir(), "/images/"); // Context.MODE_PRIVATE
							folderT = new File(getApplicationContext()
									.getFilesDir(), "/thumbs/"); // Context.MODE_PRIVATE
						}

						boolean var = false;
						if (!folder.exists())
							var = folder.mkdirs();
						if (var) {
							Log.e("Log", "Path has been created!");
						}
						// create thumbs folder
						var = false;
						if (!folderT.exists())
							var = folderT.mkdirs();

						if (var) {
							Log.e("Log", "Path has been created!");

						}

						String iname = photos.get(i).getName();
						// The thumbnail name swaps the .jpg extension for _thumb.png, e.g. a1.jpg
						// gives a1_thumb.png.
						String tname = iname.replace(".jpg", "_thumb.png");

						File fileImage = new File(folder, iname);
						File fileThumb = new File(folderT, tname);

						// Server names that resolve outside the target folders, such as ones
						// containing "../", are skipped without a download; their database row
						// stays.
						if (!isInsideFolder(folder, fileImage)
								|| !isInsideFolder(folderT, fileThumb)) {
							continue;
						}

						// The server is asked for the image by its name without .jpg, e.g. a1.
						iname = iname.replaceAll("\\.jpg", "");

						InputStream is = parse.getGoodImageFile(user_login,
								authkey, ddeviceID, iname);
						// A null stream skips the copy, the thumbnail and the progress update for
						// this photo, so the shown count can stop below the total.
						if (is != null) {
							copyInputStreamToFile(is, fileImage);

							MakeThumbFromImageFile(getBaseContext()
									.getResources(), fileImage, fileThumb);

							publishProgress(i + 1, photos.size());
						}

					} catch (Exception e) {
						// Failures for a single photo are printed, and the loop goes on with the
						// next photo.
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return photos;
		}

		@Override
		protected void onPostExecute(final List<Photos> allPhotos) {

			if (allPhotos == null) {
				progress.dismiss();
				return;
			}

			String str = tvRestorePhotos.getText() + " ✓";
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					spannableString.length() - 1, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),
					spannableString.length() - 1, spannableString.length(), 0);
			tvRestorePhotos.setText(spannableString, TextView.BufferType.SPANNABLE);

			db.open();
			db.generatePhotosStamp();
			db.generateRootStamp("Photos");
			progress.dismiss();

		}
	}

	/**
	 * For content URIs it reads the media store orientation column and returns it only when
	 * exactly one row comes back. For other URIs it reads the EXIF tag from the path and maps
	 * rotate 90, 180, 270 and normal to degrees. Anything else returns -1: a missing tag, an
	 * unreadable file, or a query without a single row.
	 */
	private static int getOrientationHere(Context context, Uri photoUri) {
		if ("content".equals(photoUri.getScheme())) {
			Cursor cursor = context
					.getContentResolver()
					.query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
							null, null, null);

			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				int ds = cursor.getInt(0);
				cursor.close();
				return ds;
			}
		} else {
			int dd = -1;
			try {
				ExifInterface exifReader = new ExifInterface(photoUri.getPath());
				dd = exifReader .getAttributeInt(ExifInterface.TAG_ORIENTATION,
						-1);
			} catch (IOException e) {
			}
			switch (dd) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;

			case ExifInterface.ORIENTATION_NORMAL:
				return 0;
			}

		}

		return -1;
	}

}
