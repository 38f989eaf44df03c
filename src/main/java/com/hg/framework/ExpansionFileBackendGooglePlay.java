/*
 * Checks for the app's main expansion (OBB) file and, if it is missing, downloads it through the
 * Google Play downloader library while a full-screen progress view covers the app. The constructor
 * reads settings from backend data, and init turns them into the file descriptor and publishes the
 * public key to ApkDownloaderService, so init must run before checkForExpansionFiles. The check
 * asks for read and then write storage permission, starts the download service, and from then on
 * the library's callbacks drive the view's text, progress bar and buttons. A valid file, found
 * early or after a download, removes the view and reports the full path through
 * ExpansionFileManager.fireOnExpansionFileAvailable. The activity lifecycle callbacks connect and
 * disconnect the client stub, and the Retry button restarts the whole check.
 */
package com.hg.framework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ExpansionFileBackendGooglePlay implements IDownloaderClient, ExpansionFileBackend, IActivityLifecycleListener {

    public static final String LOG_TAG = "ExpansionfileBackend-GooglePlay";

    /**
     * Stays null until write permission is granted and a download is started; onStart, onStop and
     * dispose touch it only when it is non-null, and Retry disconnects it and sets it back to
     * null.
     */
    private IStub mDownloaderClientStub = null;

	/**
	 * Describes the file to check or download; init only ever creates a main-file descriptor, and
	 * its version picks the file name that Helpers builds.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
	
	private final int mObbVersion;
	/**
	 * A value of -1, the default when no size is configured, makes validation check only that the
	 * file exists.
	 */
	private final int mObbFileSize;
	private final boolean mEnableDebugLogs;
	private final String mModuleIdentifier;	
	private final String mPublicKey;
	
    /**
     * Keys looked up in the backendData map that the constructor receives.
     */
    public final static String BACKEND_KEY_DEVELOPER_KEY = "googleplay.public.key";
    public final static String BACKEND_KEY_OBB_VERSION = "googleplay.obb.version";
    public final static String BACKEND_KEY_OBB_FILESIZE = "googleplay.obb.filesize";
    public final static String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
    
    private RelativeLayout downloaderLayout;

	private TextView mStatusText;
	private ProgressBar mDownloadProgressBar;
	private Button mResumeButton;
	private Button mRetryButton;
    private Dialog cellularPermissionDialog = null;
	/**
	 * Set by the cellular-permission and roaming pause states and cleared only when the user
	 * accepts the cellular dialog; it decides whether Resume asks first or continues at once.
	 */
	private boolean requiresCellularPermission = false;
	/**
	 * Assigned in onServiceConnected; the Resume button and the cellular dialog send their
	 * requests through it.
	 */
	private IDownloaderService mRemoteService;

	private XAPKFile expansionFile;

    /**
     * Any missing key falls back: debug logs off, OBB version equal to the app's versionCode, size
     * -1 (existence check only) and a null public key. The version default calls
     * getPackageVersion, so FrameworkWrapper must already hold an activity when this object is
     * built.
     */
    public ExpansionFileBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData) {
    	mModuleIdentifier = moduleIdentifier;    	
    	mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
    	mObbVersion = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_OBB_VERSION, backendData, getPackageVersion());
    	mObbFileSize = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_OBB_FILESIZE, backendData, -1);
    	mPublicKey = FrameworkWrapper.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, backendData, null);
    }
	
	@Override
	public void init() {
		if(mEnableDebugLogs) {
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: init("+mModuleIdentifier+")");
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: OBB Version: "+mObbVersion);
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: OBB Size: "+mObbFileSize);
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: Developer Key: "+mPublicKey);			
		}
		expansionFile = new XAPKFile(true, mObbVersion, mObbFileSize);
		// A static field, so the service class reads the key without holding a reference to this
		// backend.
		ApkDownloaderService.sPublicKey = mPublicKey;
		// Registration is what routes onStart, onStop and onPause here, where the stub is
		// connected, disconnected and the cellular dialog dismissed.
		PluginRegistry.registerActivityLifecycleListener(this);
	}
	
	@Override
	public void dispose() {
		if(mEnableDebugLogs) {
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+mModuleIdentifier+"): dispose()");
		}
		// Unregistering first stops later lifecycle callbacks from reconnecting the stub; the view
		// references are dropped, and the stub is disconnected but left non-null.
		PluginRegistry.unregisterActivityLifecycleListener(this);		
		downloaderLayout = null;
		mStatusText = null;
		mDownloadProgressBar = null;
		mResumeButton = null;
		mRetryButton = null;		
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
		}
	}
	
	@Override
	public void checkForExpansionFiles() {
		if(mEnableDebugLogs) {
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+mModuleIdentifier+"): checkForExpansionFiles()");
		}
		// Everything below builds views, shows permission prompts and may show dialogs, so it runs
		// on the UI thread.
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IPermissionCallback readCallback = new IPermissionCallback() {
					public String getExplanation() {
						return FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_OBB_READ)+" "+FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_SURE);
					}
					public void OnPermissionDenied(String permission) {
						// The view is built first because onDownloadStateChanged writes to
						// mStatusText and would find it unset on a first run.
						initializeDownloadUI();
						// Custom state: storage permission denied
						onDownloadStateChanged(20);
					}
					public void OnPermissionGranted(String permission) {
						String fileName = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(), expansionFile.mIsMain, expansionFile.mFileVersion);
						// A file that exists with the expected size skips the whole download path,
						// including the write-permission request and the progress view.
						if (validateExpansionFile()) {
							if(mEnableDebugLogs) {
								Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+mModuleIdentifier+"): Expansion File: "+fileName);
								Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+mModuleIdentifier+"): File is valid");
							}
							onDownloadCompleted();
							return;
						}
						if(mEnableDebugLogs) {
							Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+mModuleIdentifier+"): Expansion File: "+fileName);
							Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+mModuleIdentifier+"): Request Expansion File");
						}

						initializeDownloadUI();
						
						IPermissionCallback callback = new IPermissionCallback() {
							public String getExplanation() {
								return FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_STORAGE_TEXT_OBB)+" "+FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_SURE);
							}
							public void OnPermissionGranted(String permission) {
								// The stub takes this object as its client, so the service's state
								// and progress reports arrive in onDownloadStateChanged and
								// onDownloadProgress; connect binds it to the running service.
								mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(ExpansionFileBackendGooglePlay.this, ApkDownloaderService.class);
						        mDownloaderClientStub.connect(FrameworkWrapper.getActivity());
						        // Tapping the download notification brings the launcher activity
						        // back to the front; with request code 0 and FLAG_UPDATE_CURRENT,
						        // a matching PendingIntent that already exists is reused with its
						        // extras replaced.
						        Intent intentToLaunchThisActivityFromNotification = new Intent(
						                Intent.ACTION_MAIN);
						        intentToLaunchThisActivityFromNotification.setComponent(FrameworkWrapper.getActivity().getComponentName());
						        intentToLaunchThisActivityFromNotification.setFlags(
						                Intent.FLAG_ACTIVITY_NEW_TASK |
						                Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        intentToLaunchThisActivityFromNotification.addCategory(Intent.CATEGORY_LAUNCHER);

						        PendingIntent pendingIntent =
						        		PendingIntent.getActivity(FrameworkWrapper.getActivity(), 0,
						                		intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
						        
						        try {
						        	// Try to download the xAPK
						        	int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(FrameworkWrapper.getActivity(), pendingIntent, ApkDownloaderService.class);
						        	// Any other result means the service was started, and progress
						        	// then arrives only through the client callbacks.
						        	if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
						        		// No download required, validate the existing file
										if(validateExpansionFile()) {
											onDownloadCompleted();
										} else {
											// A file the service considers present but that fails
											// the size check leaves only the Retry button visible,
											// which deletes the file and starts the check again.
											mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_validation_failed));
											if (mDownloadProgressBar != null) {
												mDownloadProgressBar.setVisibility(View.GONE);
											}
											if (mResumeButton != null) {
												mResumeButton.setVisibility(View.GONE);
											}
											if (mRetryButton != null) {
												mRetryButton.setVisibility(View.VISIBLE);
											}
										}
						        	}
						        }
						        catch (PackageManager.NameNotFoundException e) {
						        	// The package info couldn't be found
						        	mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_failed));
						        	if (mDownloadProgressBar != null) {
						        		mDownloadProgressBar.setVisibility(View.GONE);
						        	}
						        	if (mResumeButton != null) {
						        		mResumeButton.setVisibility(View.GONE);
						        	}
						        	if (mRetryButton != null) {
						        		mRetryButton.setVisibility(View.VISIBLE);
						        	}
						        }
							}
							public void OnPermissionDenied(String permission) {
								// Custom state: storage permission denied
								onDownloadStateChanged(20);
							}
						};
						FrameworkWrapper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
					}				
				};
				// READ_EXTERNAL_STORAGE is a separate permission only from API 16; older devices
				// go straight to the granted path.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					FrameworkWrapper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, readCallback);
				} else {
					readCallback.OnPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}
		});
	}

	/**
	 * Validation checks only that the file exists and has the expected size, without a checksum;
	 * an unknown size (-1) checks only that it exists. It is the check made before a download, and
	 * runs again after NO_DOWNLOAD_REQUIRED or completion.
	 */
	private boolean validateExpansionFile() {
		Activity activity = FrameworkWrapper.getActivity(); 
		String fileName = Helpers.getExpansionAPKFileName(activity, expansionFile.mIsMain, expansionFile.mFileVersion);
		// For example, with a configured size of 104857600 only an exact size match passes, while
		// -1 accepts a file of any size, even an empty one.
		if (expansionFile.mFileSize == -1) {
			return new File(Helpers.getSaveFilePath(activity), fileName).exists();
		}
		return Helpers.doesFileExist(activity, fileName, expansionFile.mFileSize, false);
	}
	
	private void onDownloadCompleted() {
		// Posted to the UI thread because it is reached from the delayed Handler task and from
		// permission callbacks as well as from UI code. The overlay is removed before listeners
		// hear of the file, and the reported name is the full path from getExpansionFileName.
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(downloaderLayout != null) {
					FrameworkWrapper.removeView(downloaderLayout);
				}
				ExpansionFileManager.fireOnExpansionFileAvailable(mModuleIdentifier, getExpansionFileName());
			}
		});
	}
	
	/**
	 * Creates view for showing progress while the xAPK file is downloaded.
	 */
	private void initializeDownloadUI() {
		// Removing the earlier overlay keeps views from stacking when Retry or a denied permission
		// builds the view again.
		if(downloaderLayout != null) {
			FrameworkWrapper.removeView(downloaderLayout);
		}
		downloaderLayout = new RelativeLayout(FrameworkWrapper.getActivity());
		downloaderLayout.setBackgroundColor(Color.WHITE);
		downloaderLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		ImageView imageView = new ImageView(FrameworkWrapper.getActivity());
		imageView.setImageResource(R.drawable.downloader_logo);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		downloaderLayout.addView(imageView, params);

		mStatusText = new TextView(FrameworkWrapper.getActivity());
		// The id lets the progress bar and both buttons be placed ABOVE the status text; all three
		// share one spot, and onDownloadStateChanged never makes more than one of them visible.
		mStatusText.setId(R.id.apkexpansion_status_text);
		mStatusText.setTextColor(Color.BLACK);
		mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_connecting));
		mStatusText.setPadding(10, 10, 10, 10);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		downloaderLayout.addView(mStatusText, params);

		mDownloadProgressBar = new ProgressBar(FrameworkWrapper.getActivity());
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mDownloadProgressBar, params);

		mResumeButton = new Button(FrameworkWrapper.getActivity());
		mResumeButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_resume));
		mResumeButton.setVisibility(View.GONE);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mResumeButton, params);
		mResumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When cellular permission is needed, the dialog's Yes enables downloading over
				// cellular before asking the service to continue, and No only closes the dialog,
				// so the download stays paused.
				if (requiresCellularPermission) {
		            AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
		            builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	requiresCellularPermission = false;
		                	mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		    				mRemoteService.requestContinueDownload();
		                    dialog.dismiss();
		                    cellularPermissionDialog = null;
		                }
		            });
		            builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		                    cellularPermissionDialog = null;
		                }
		            });
		            builder.setTitle(R.string.dialog_cellular_title);
		            builder.setMessage(R.string.dialog_cellular_text);
		            cellularPermissionDialog = builder.create();
		            cellularPermissionDialog.show();
		        } else {
		        	mRemoteService.requestContinueDownload();
		        }
			}
		});

		mRetryButton = new Button(FrameworkWrapper.getActivity());
		mRetryButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_retry));
		mRetryButton.setVisibility(View.GONE);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mRetryButton, params);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete the file and start over
				File file = new File(getExpansionFileName());
				if(file != null) {
					file.delete();				
				}
				if (mDownloaderClientStub != null) {
					mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
					mDownloaderClientStub = null;
				}
				checkForExpansionFiles();
			}
		});

		FrameworkWrapper.addView(downloaderLayout);
	}

	private String getExpansionFileName() {
		String fileName = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(), expansionFile.mIsMain, expansionFile.mFileVersion);
		// Built as external storage root + "/Android/obb/" + package name + "/" + the Helpers file
		// name, for example ".../Android/obb/com.example.app/main.5.com.example.app.obb" for
		// version 5.
		String fullPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + FrameworkWrapper.getActivity().getPackageName() + "/" + fileName;
		return fullPath;
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		// Handing the service our stub's messenger is what lets it send state and progress
		// callbacks back to this client.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
	    Resources r = FrameworkWrapper.getActivity().getResources();
		// By default the progress bar shows and both buttons are hidden; each case changes these
		// flags, and they are applied together after the switch.
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean showRetryButton = false;
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				mStatusText.setText(r.getString(R.string.state_idle));
				break;
			case IDownloaderClient.STATE_FETCHING_URL:
				mStatusText.setText(r.getString(R.string.state_fetching_url));
				break;
			case IDownloaderClient.STATE_CONNECTING:
				mStatusText.setText(r.getString(R.string.state_connecting));
				if (cellularPermissionDialog != null) {
                    cellularPermissionDialog.dismiss();
                    cellularPermissionDialog = null;
				}
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				mStatusText.setText(r.getString(R.string.state_downloading));
				if (cellularPermissionDialog != null) {
                    cellularPermissionDialog.dismiss();
                    cellularPermissionDialog = null;
				}
				break;
			case IDownloaderClient.STATE_COMPLETED:
				showDashboard = false;
				// Completion is trusted only after the same size or existence check used before a
				// download; a mismatch shows the validation-failed text and the Retry button.
				if(validateExpansionFile()) {
					mStatusText.setText(r.getString(R.string.state_completed));
					Runnable runner = new Runnable() {
				         public void run() {
							onDownloadCompleted();
			         	}
				     };
					// The Handler is bound to the calling thread's Looper, and the one-second
					// delay keeps the completed text visible before the overlay goes away.
					new Handler().postDelayed(runner, 1000);
				}
				else
				{
					mStatusText.setText(r.getString(R.string.text_validation_failed));
					showRetryButton = true;
				}
				break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:				
				mStatusText.setText(r.getString(R.string.state_paused_network_unavailable));
				showDashboard = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				mStatusText.setText(r.getString(R.string.state_paused_by_request));
				showDashboard = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				mStatusText.setText(r.getString(R.string.state_require_cellular_permission));
				showDashboard = false;
				showCellMessage = true;
 				// From now on the Resume button shows the cellular dialog instead of continuing at
 				// once.
 				requiresCellularPermission = true;
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
				mStatusText.setText(r.getString(R.string.state_paused_wifi_disabled));
				showDashboard = false;
				showCellMessage = true;
				break;
			case 11: // paused, Wi-Fi unavailable
				mStatusText.setText(r.getString(R.string.state_paused_wifi_unavailable));
				showDashboard = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				mStatusText.setText(r.getString(R.string.state_paused_roaming));
				showDashboard = false;
				showCellMessage = true;
				// Roaming also sets the flag, so resuming here likewise needs the user to allow
				// cellular downloads.
				requiresCellularPermission = true;
				break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
				mStatusText.setText(r.getString(R.string.state_paused_network_setup_failure));
				showDashboard = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				mStatusText.setText(r.getString(R.string.state_paused_sdcard_unavailable));
				showDashboard = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				mStatusText.setText(r.getString(R.string.state_failed_unlicensed));
				showDashboard = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				mStatusText.setText(r.getString(R.string.state_failed_fetching_url));
				showCellMessage = false;
				showRetryButton = true;
				showDashboard = false;
				break;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				mStatusText.setText(r.getString(R.string.state_failed_sdcard_full));
				showCellMessage = false;
				showDashboard = false;
				showRetryButton = true;
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				mStatusText.setText(r.getString(R.string.state_failed_cancelled));
				showDashboard = false;
				showRetryButton = true;
				break;
			case IDownloaderClient.STATE_FAILED:
				mStatusText.setText(r.getString(R.string.state_failed));
				showRetryButton = true;
				showDashboard = false;
				break;
			// This state is sent by checkForExpansionFiles when read or write storage permission
			// is denied, and it offers Retry so the user can be asked again.
			case 20: // custom state: storage permission denied
				mStatusText.setText(r.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED));
				showDashboard = false;
				showRetryButton = true;
				break;
			default:
				mStatusText.setText(r.getString(R.string.state_unknown));
				break;			
		}

		// The null checks cover calls that arrive after dispose has dropped the views.
		if (mDownloadProgressBar != null) {
			mDownloadProgressBar.setVisibility(showDashboard ? View.VISIBLE : View.GONE);
		}
		if (mResumeButton != null) {
			mResumeButton.setVisibility(showCellMessage ? View.VISIBLE : View.GONE);
		}
		if (mRetryButton != null) {
			mRetryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Resources r = FrameworkWrapper.getActivity().getResources();
		// Bytes become megabytes with one decimal: for example 52428800 bytes gives "50.0".
		// Locale.US keeps the decimal point a dot whatever the device locale is.
		String currentProgress = String.format(Locale.US, "%.1f", (float)progress.mOverallProgress / 1024.0f / 1024.0f);
		String totalProgress = String.format(Locale.US, "%.1f", (float)progress.mOverallTotal / 1024.0f / 1024.0f);
		StringBuilder downloadText = new StringBuilder(r.getString(R.string.state_downloading));
		downloadText.append(" (").append(currentProgress).append(" MB / ").append(totalProgress).append(" MB)");
		mStatusText.setText(downloadText.toString());
	}

	@Override
	public void onCreate() {}
	@Override
	public void onStart() {
		// Connecting again when the activity starts pairs with the disconnect in onStop, so the
		// stub is bound only while the activity is visible.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(FrameworkWrapper.getActivity());
		}
	}
	@Override
	public void onRestart() {}
	@Override
	public void onResume() {}
	@Override
	public void onPause() {
		// Dismissed on pause so the dialog window does not outlive the activity's foreground
		// state; a later CONNECTING or DOWNLOADING state also dismisses it.
		if (cellularPermissionDialog != null) {
			cellularPermissionDialog.dismiss();
			cellularPermissionDialog = null;
		}
	}
	@Override
	public void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
		}
	}
	@Override
	public void onDestroy() {}
	
	/**
	 * Supplies the default OBB version from the app's versionCode, and returns 1 if the package
	 * lookup throws NameNotFoundException.
	 */
	private int getPackageVersion() {
    	int packageVersion = 1;
    	Activity activity = FrameworkWrapper.getActivity();
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			packageVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) { /* Intentional no-op */ }
		return packageVersion;
    }
	
}
