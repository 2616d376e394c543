package com.mironix.android.clientapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.mironix.android.clientapi.impl.FileManager;
import com.mironix.android.clientapi.impl.Languages;
import com.mironix.android.clientapi.impl.MironixCommonData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This class is the Mironix client.<br>
 * To purchase or subscribe a Mironix service from an Android application you will
 * need to use this class.<br>
 * 
 */
public class MironixClient {

	private static final String TAG = MironixClient.class.getSimpleName();

	/**
	 * Enum to indicate what type of download event happened.
	 */
	public enum DownloadStatus {
		/**
		 * Download is starting up.
		 */
		DOWNLOAD_STATUS_STARTED,
		/**
		 * No download is running.
		 */
		DOWNLOAD_STATUS_STOPPED,
		/**
		 * Download has finished with success.
		 */
		DOWNLOAD_STATUS_OK,
		/**
		 * Download has failed.
		 */
		DOWNLOAD_STATUS_FAILED;

		public static DownloadStatus[] valuesCopy() {
			return DownloadStatus.values().clone();
		}
	}

	public enum InstallDialogStatus {
		DIALOG_OK,
		DIALOG_CANCEL;
	}

	// Result returned from initialize().
	public enum InitializeResult {
		/**
		 * Everything is OK and ready.
		 */
		OK,

		/**
		 * Internet connection is not available to download the Mironix app.
		 */
		INTERNET_CONNECTION_NOT_AVAILABLE,

		/**
		 * Mironix app is downloading.
		 */
		MIRONIX_APP_DOWNLOADING
	};

	/**
	 * This class handles the packages updated broadcast message. This means
	 * that the user installed a new version of the MironixApp.
	 */
	private class MironixUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "package replaced broadcast message received action: "
					+ intent.getAction() + " data: " + intent.getDataString());
			// Only a replacement of this package sets the flag. startPurchase clears it, so a true
			// value means an update happened after the last purchase started.
			if (intent.getDataString().contains("com.mindmatics.mironix4android")) {
				packageUpdated = true;
			}
		}
	}

	/**
	 * Volatile because it is written on the handler thread and read by the remover thread.
	 */
	private static volatile boolean notifying = false;
	private MironixUpdateReceiver updateReceiver = new MironixUpdateReceiver();
	private boolean packageUpdated = false;
	private boolean purchaseInProgress = false;
	private Handler handler = null;
	private FileManager fileManager = null;
	private InitializeResult initResult = null;
	private String apkFileName = "MironixAndroid.1.0.2.apk";
	private String statusMessage = "";

	/**
	 * Gives the anonymous Runnable in startDownload a way to pass this client to FileManager.
	 */
	MironixClient self = null;

	// Reference to the Android activity.
	Activity activity;

	// Listeners to download events.
	private Vector<IDownloadListener> downloadListeners = new Vector<IDownloadListener>();

	private DownloadStatus downloadStatus;

	// Parameters passed on to the Mironix app.
	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Main constructor.
	 * 
	 * @param currentActivity
	 *            The current activity.
	 */
	public MironixClient(Activity currentActivity) {
		activity = currentActivity;
		downloadStatus = DownloadStatus.DOWNLOAD_STATUS_STOPPED;
		// LIVE is the default; setParam can replace it before startPurchase.
		params.put("mironix_running_type",
				MironixCommonData.URLSource.LIVE.toString());

		self = this;
		Log.e(TAG, "System language: " + getPhoneLanguage());
	}

	/**
	 * Notifies the listeners about the current progress status.
	 */
	private void notifyListeners(final DownloadStatus status) {
		// initialize() must run first, because handler stays null until then. Listeners run on the
		// thread that called initialize().
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (downloadListeners != null) {
					try {
						// Set for the whole loop and cleared in finally, even if a listener
						// throws. An exception stops the remaining listeners from being notified.
						MironixClient.notifying = true;

						for (IDownloadListener listener : downloadListeners) {
							listener.onDownloadStatusChanged(status);
							Log.d(TAG, "listener notified");
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						MironixClient.notifying = false;
					}
				}
			}
		});
	}

	private boolean canResolveIntent(Intent pIntent) {
		List<ResolveInfo> list = activity.getPackageManager()
				.queryIntentActivities(pIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, matching what
		// startActivity would resolve.
		return list.size() > 0;
	}

	/**
	 * Checks if the Mironix application is installed.
	 * 
	 * @return true if mironix activity can resolve the intent <br>
	 *         false if the Mironix activity is missing.
	 */
	private boolean isMironixAvailable() {
		Boolean result = false;
		if (isMironixInstalled()) {
			result = true;
		}
		return result;
	}

	private boolean isMironixInstalled() {
		// This only queries the resolver and never launches anything.
		boolean res = false;
		try {
			Intent helloIntent = new Intent();
			helloIntent.setAction(Intent.ACTION_PICK);
			helloIntent
					.setType("vnd.mironix.android/vnd.mironix.android-payments");
			helloIntent.putExtra("checkIfServerIsInstalled",
					"checkIfServerIsInstalled");
			res = canResolveIntent(helloIntent);
		} catch (ActivityNotFoundException e) {
			System.out.println("ActivityNotFoundException " + e.getMessage());
		}
		return res;
	}

	/**
	 * Called when the Mironix application is missing. This means that we
	 * need to download the app and install it.
	 */
	private void startDownload() {
		// Set before the thread starts so the status reads STARTED as soon as this returns.
		downloadStatus = DownloadStatus.DOWNLOAD_STATUS_STARTED;

		new Thread(new Runnable() {

			public void run() {
				try {
					fileManager = new FileManager(self);
					if (fileManager.downloadFile(apkFileName)) {
						// download is ok notify listeners
						downloadStatus = DownloadStatus.DOWNLOAD_STATUS_OK;
						statusMessage = "Mironix Application downloaded successfully!";
						notifyListeners(downloadStatus);
					} else {
						downloadStatus = DownloadStatus.DOWNLOAD_STATUS_FAILED;
						statusMessage = fileManager.getErrorMessage();
						notifyListeners(downloadStatus);
					}
				} catch (Exception e) {
					e.printStackTrace();
					downloadStatus = DownloadStatus.DOWNLOAD_STATUS_FAILED;
					statusMessage = e.getLocalizedMessage();
					notifyListeners(downloadStatus);
				}
				// Both runnables go to the same handler, so listeners see the status before the
				// install dialog opens.
				handleDownloadResult();
			}

		}).start();
	}

	private void handleDownloadResult() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads downloadStatus when the runnable runs, not when it was posted.
					switch (downloadStatus) {
					case DOWNLOAD_STATUS_OK:
						showInstallDialog();
						break;
					case DOWNLOAD_STATUS_FAILED:
						Log.e("DOWNLAOD ERROR", "Download error, "
								+ fileManager.getErrorMessage());
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Show install apk
	private void showInstallDialog() {

		String lang = getPhoneLanguage();
		String message = Languages.getMessage("installMessage", lang);
		String ok = Languages.getMessage("ok", lang);
		// use default if we find no message
		if (TextUtils.isEmpty(message)) {
			message = Languages.getDefaultMessage("installMessage");
			ok = Languages.getDefaultMessage("ok");
		}
		try {
			// Not cancelable, so the only way to close the dialog is the button, which opens the
			// installer.
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									openInstaller();
								}
							}).setCancelable(false).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openInstaller() {
		try {
			Intent intent = new Intent();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// Used only for logging; the intent is built from file.getAbsolutePath(), which points
			// to the same file.
			String fileAbsPath = "file://" + SDCardRoot + "/"
					+ fileManager.getFileName();
			File file = new File(SDCardRoot, fileManager.getFileName());

			if (file.exists())
				Log.d("FILE_EXISTS", fileAbsPath + " length = " + file.length());
			else
				Log.d("FILE_NOT_THERE", "" + fileAbsPath);

			Log.v("FILE_PATH", "" + file.getAbsolutePath());

			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.parse("file://" + file.getAbsolutePath()),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// RESULT_OK is -1, and a negative request code means no result is delivered to
			// onActivityResult.
			activity.startActivityForResult(intent, Activity.RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) activity
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() is null when there is no default network, which counts as
		// offline.
		if (connMgr != null && connMgr.getActiveNetworkInfo() != null)
			return connMgr.getActiveNetworkInfo().isConnectedOrConnecting();
		else
			return false;
	}

	/**
	 * This will register the broadcast receiver for the packages updated
	 * broadcast message.
	 */
	private void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		activity.registerReceiver(updateReceiver, filter);
	}

	private String getPhoneLanguage() {
		Locale currentLocale = Locale.getDefault();
		return currentLocale.getLanguage();
	}

	/**
	 * Get all parameters that are set.
	 * 
	 * @return The parameters in a map.
	 */
	public Map<String, String> getParams() {
		// Returns the live map, so changes made through it apply to later purchases.
		return params;
	}

	/**
	 * Add a listener to the MironixClient initialization or download events.
	 * The listener has to implement the IDownloadListener interface.
	 * 
	 * @param listener
	 *            An IDownloadListener object.
	 */
	public void addDownloadListener(IDownloadListener listener) {
		downloadListeners.add(listener);
		Log.d(TAG, "listener added");

		registerUpdateReceiver();

	}

	/**
	 * Adds parameters to be sent to the Mironix client from the merchant
	 * application.
	 * 
	 * @param pKey
	 *            The parameter key.
	 * @param pValue
	 *            The parameter value.
	 */

	public void setParam(String pKey, String pValue) {
		params.put(pKey, pValue);
	}

	/**
	 * Create the PickIntent and call for MironixActivity. This function after
	 * start returns immediately.
	 * 
	 * @param clientsMironixPurchase
	 * @return If return value is true the activity started. If the return value
	 *         is false :<br>
	 *         - Mironix app is missing<br>
	 *         - The activity was not found.<br>
	 */
	public boolean startPurchase(IMironixPurchase clientsMironixPurchase) {
		boolean rc = false;
		if (this.isMironixInstalled()) {
			// There is a MironixApp on the phone.

			Intent pickIntent = new Intent();
			pickIntent.setAction(Intent.ACTION_PICK);
			pickIntent
					.setType("vnd.mironix.android/vnd.mironix.android-payments");

			pickIntent.putExtra("secret",
					clientsMironixPurchase.getSecret());
			pickIntent.putExtra("buttonid",
					clientsMironixPurchase.getButtonId());

			pickIntent.putExtra("myid",
					clientsMironixPurchase.getParam(PurchaseParam.MY_ID));
			pickIntent.putExtra("productname",
					clientsMironixPurchase.getParam(PurchaseParam.PRODUCT_NAME));

			// Optional values are sent only when non-empty. The secret, button id, my id and
			// product name are always put, even when null.
			if (!TextUtils.isEmpty(clientsMironixPurchase
					.getParam(PurchaseParam.SERVICE_NAME))) {
				pickIntent.putExtra("servicename",
						clientsMironixPurchase.getParam(PurchaseParam.SERVICE_NAME));
			}
			if (!TextUtils.isEmpty(clientsMironixPurchase
					.getParam(PurchaseParam.COUNTRY))) {
				pickIntent.putExtra("country",
						clientsMironixPurchase.getParam(PurchaseParam.COUNTRY));
			}
			if (!TextUtils.isEmpty(clientsMironixPurchase
					.getParam(PurchaseParam.EXTERNAL_UID))) {
				pickIntent
						.putExtra(
								"externaluid",
								clientsMironixPurchase
										.getParam(PurchaseParam.EXTERNAL_UID));
			}

			// Client-level params from setParam go out only when non-empty. mironix_running_type
			// is always present unless it is overwritten with an empty value.
			if (!TextUtils
					.isEmpty(params
							.get("mironix_web_address"))) {
				pickIntent
						.putExtra(
								"mironix_web_address",
								params.get("mironix_web_address"));
				Log.v("MIRONIX_WEB_ADDRESS",
						"MIRONIX_WEB_ADDRESS: "
								+ params.get("mironix_web_address"));
			}

			if (!TextUtils.isEmpty(params
					.get("mironix_running_type"))) {
				pickIntent
						.putExtra(
								"mironix_running_type",
								params.get("mironix_running_type"));
				Log.v("MIRONIX_WEB_TYPE",
						"MIRONIX_WEB_TYPE: "
								+ params.get("mironix_running_type"));
			}

			if (!TextUtils.isEmpty(params
					.get("mironix_url_address"))) {
				pickIntent
						.putExtra(
								"mironix_url_address",
								params.get("mironix_url_address"));
				Log.v("MIRONIX_URL_ADDRESS",
						"MIRONIX_URL_ADDRESS: "
								+ params.get("mironix_url_address"));
			}

			// Reset before launching so the flags describe this purchase only.
			packageUpdated = false;
			purchaseInProgress = true;
			try {
				// start with this call the mironix activity
				activity.startActivityForResult(pickIntent, 123);
				rc = true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * Initializes the Mironix service by downloading and installing Mironix client
	 * apk file if necessary.
	 * 
	 * @return The result in InitializeResult enum.
	 */
	public InitializeResult initialize() {
		// Binds to the calling thread's Looper. Call this from the UI thread, since the install
		// dialog is shown through this handler.
		handler = new Handler();

		// Returns OK only if the app resolves right now. Otherwise the download continues in the
		// background and the result comes through the listeners.
		if (!isMironixAvailable()) {
			if (!isNetworkAvailable()) {
				initResult = InitializeResult.INTERNET_CONNECTION_NOT_AVAILABLE;
			} else {
				// network is available
				startDownload();
				initResult = InitializeResult.MIRONIX_APP_DOWNLOADING;
			}
		} else {
			initResult = InitializeResult.OK;
		}
		return initResult;
	}

	/**
	 * Removes a download listener once no listener notification is running.
	 * 
	 * @param listener
	 */
	public void removeDownloadListener(final IDownloadListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls every 50 ms until no notification loop is running, because removing from
				// the Vector during its for-each would throw ConcurrentModificationException. The
				// flag is static, so this waits on notifications from every client instance.
				while (MironixClient.notifying) {
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
					}
				}
				downloadListeners.remove(listener);
				Log.d(TAG, "download listener removed");
			}
		}).start();

	}

	/**
	 * Each step has its own try, so a failed unregister (for example, a receiver that was never
	 * registered throws IllegalArgumentException) still clears the listeners.
	 */
	public void release() {
		try {
			activity.unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			downloadListeners.removeAllElements();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
