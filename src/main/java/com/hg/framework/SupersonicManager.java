package com.hg.framework;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Manager for reward video ad spots provided by SuperSonic.<br>
 * Currency updates are polled from our own server.
 */
public class SupersonicManager implements IActivityLifecycleListener {

	private static final String LOG_TAG = "SuperSonicManager";

	private static SupersonicManager sSharedInstance;
	private Supersonic mAdAgent;
	private int mRetainCount;
	private boolean mEnableDebugLogs;
	private ArrayList<SupersonicCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SupersonicCurrencyUpdateListener>();
	private Handler mCurrencyHandler = null;
	private SupersonicCurrencyUpdateListener mCurrentCurrencyListener = null;
	private int mCurrencyTimeout = 0;
	private boolean mUpdateRunning = false;
	/**
	 * Polls only the current listener. Setting mUpdateRunning keeps requestCurrencyUpdate from
	 * starting a second chain while a request is out.
	 */
	private Runnable mCurrencyRunner = new Runnable() {

		@Override
		public void run() {
			if (mCurrentCurrencyListener != null) {
				mUpdateRunning = true;
				new UpdateTask(mCurrentCurrencyListener.getUserIdentifier(),
						mCurrentCurrencyListener.getApplicationName()).execute(mCurrentCurrencyListener);
			}
		}
	};

	public static SupersonicManager sharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new SupersonicManager();
		}
		return sSharedInstance;
	}

	/**
	 * Enables debug logs for this class.
	 */
	public void enableDebugLogs() {
		mEnableDebugLogs = true;
	}

	/**
	 * Request the server to deliver pending currency payouts.
	 */
	public void requestCurrencyUpdate() {
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mCurrencyHandler == null) {
					mCurrencyHandler = new Handler();
				}
				// Drops a pending timer so repeated calls never queue two runners. Resetting the
				// timeout makes the next round wait 30 seconds.
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
				mCurrencyTimeout = 0;
				// A running poll goes on through the listeners and sets the next timer itself.
				if (!mUpdateRunning && !mCurrencyListeners.isEmpty()) {
					// polling starts with the first listener
					mCurrentCurrencyListener = mCurrencyListeners.get(0);
					// The first poll of a new round starts after 1 second.
					mCurrencyHandler.postDelayed(mCurrencyRunner, 1000);
				}
			}
		});
	}
	
	/**
	 * Adds a listener for SuperSonic offers so we can update our local currency
	 * balance. Listeners are polled one after another. If the queried server has
	 * pending payouts for this user, it will answer with a currency amount and an
	 * acknowledge request must be sent. Both requests are automatically sent in
	 * this manager and the listener is informed of the result.
	 * 
	 * @param listener the {@link SupersonicCurrencyUpdateListener} that should be
	 * polled for updates.
	 */
	public void registerCurrencyUpdateListener(SupersonicCurrencyUpdateListener listener) {
		// Duplicates are ignored, so each listener is polled once per round.
		if (!mCurrencyListeners.contains(listener)) {
			mCurrencyListeners.add(listener);
		}
	}
	
	/**
	 * Removes the server update listener.
	 * 
	 * @param listener the {@link SupersonicCurrencyUpdateListener} that should be removed
	 * from the update loop.
	 */
	public void unregisterCurrencyUpdateListener(SupersonicCurrencyUpdateListener listener) {
		mCurrencyListeners.remove(listener);
		// With no listeners left, the pending timer is dropped. A request already running still
		// completes, and onPostExecute then finds the list empty and stops.
		if (mCurrencyListeners.size() == 0 && mCurrencyHandler!= null) {
			mCurrencyHandler.removeCallbacks(mCurrencyRunner);
		}
	}
	
	/**
	 * Backoff between full polling rounds in seconds: 0 gives 30, 30 gives 60, 60 gives 120, and
	 * any other value gives 300. Starting from 0, successive rounds wait 30, 60, 120, 300, 300
	 * seconds.
	 */
	private int updateTimer(int timer) {
		switch (timer) {
		case 0: {
			return 30;  // 30 seconds
		}
		case 30: {
			return 60;  // 1 minute
		}
		case 60: {
			return 120; // 2 minutes
		}
		default: {
			return 300; // 5 minutes
		}
		}
	}
	
	/**
	 * Called from frontend to create an internal reward video advertisement
	 * agent if required.
	 * 
	 * @return the {@link Supersonic} object for reward video ad communication.
	 */
	public Supersonic createPublisher() {
		if (mAdAgent == null) {
			mAdAgent = SupersonicFactory.getInstance();
		}
		// Every call must be matched by releasePublisher. The agent is released only when the
		// count returns to 0.
		mRetainCount++;
		return mAdAgent;
	}

	/**
	 * Called to release the reward video ad agent. Must be called in pair with
	 * {@link #createPublisher}.
	 */
	public void releasePublisher() {
		mRetainCount--;
		if (mRetainCount <= 0) {
			// Extra releases clamp the count at 0 instead of going negative.
			mRetainCount = 0;
			if (mAdAgent != null) {
				mAdAgent.release(FrameworkWrapper.getActivity());
				mAdAgent = null;
			}
		}
	}

	// ------------------------------------------------------------------------
	// IActivityLifecycleListener

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
		// Lifecycle events are forwarded only while an agent exists.
		if (mAdAgent != null) {
			mAdAgent.onResume(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onPause() {
		if (mAdAgent != null) {
			mAdAgent.onPause(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	// ==========================================================================
    private class UpdateTask extends AsyncTask<SupersonicCurrencyUpdateListener, Integer, Integer> {

		/**
		 * Identifiers are captured at construction, so the request uses the values the listener
		 * had when it was queued.
		 */
		private volatile String mUserIdentifier;
    	private volatile String mApplicationName;
    	
    	public UpdateTask(final String userIdentifier, final String applicationName) {
    		mUserIdentifier = userIdentifier;
    		mApplicationName = applicationName;
    	}
    	
		@Override
		protected Integer doInBackground(SupersonicCurrencyUpdateListener... params) {
			if (params.length <= 0) {
				return 0;
			}
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "SuperSonicManager: AsyncTask()");
				Log.i(LOG_TAG, "    Listener: " + params[0]);
			}
			SupersonicCurrencyUpdateListener listener = params[0];
			if (listener != null) {
				try {
					// Request reward state
					String fetchURL = "http://currency.example/check.php"
							+ "?user=" + URLEncoder.encode(mUserIdentifier, "UTF-8")
							+ "&app=" + URLEncoder.encode(mApplicationName, "UTF-8");
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "    Fetch URL: " + fetchURL);
					}
	
					URL url = new URL(fetchURL);
	
					// Open the connection
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					InputStreamReader reader = null;
					final String response;
					try {
						reader = new InputStreamReader(urlConnection.getInputStream());
	
						BufferedReader buff = new BufferedReader(reader);
						StringBuilder sb = new StringBuilder();
						String line;
						// readLine strips line breaks, so a multi-line body is joined without
						// separators.
						do {
							line = buff.readLine();
							if (line != null) {
								sb.append(line);
							}
						} while (line != null);
	
						response = sb.toString();
					} catch (Exception e) {
						Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
						return 0;
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e) {
							}
						}
						urlConnection.disconnect();
					}
					
					if (response == null) {
						return 0;
					}
	
					// Response format is REWARD@TIMESTAMP
					String[] responseData = response.split("@");
					// Anything but one '@' separating two non-empty-tailed parts is rejected. "5@"
					// splits to a single element, because split drops trailing empty strings.
					if (responseData.length != 2) {
						return 0;
					}
	
					final String rewardString = responseData[0];
					final String timestamp = responseData[1];
	
					int coins = 0;
					try {
						// A non-numeric reward leaves coins at 0, so no acknowledge request is
						// sent.
						coins = Integer.parseInt(rewardString);
					} catch (NumberFormatException e) {
					}
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "    Timestamp: " + timestamp);
						Log.i(LOG_TAG, "    User ID: " + mUserIdentifier);
						Log.i(LOG_TAG, "    Coins: " + coins);
					}
					if (coins > 0 && timestamp != null) {
						String ackString = "http://currency.example/claim.php"
								+ "?user=" + URLEncoder.encode(mUserIdentifier, "UTF-8")
								+ "&app=" + URLEncoder.encode(mApplicationName, "UTF-8")
								+ "&issued=" + URLEncoder.encode(timestamp, "UTF-8");
	
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "    ACK Url: " + ackString);
						}
	
						// Acknowledge the reward payout
						URL ackUrl = new URL(ackString);
	
						// Open the connection
						urlConnection = (HttpURLConnection) ackUrl.openConnection();
						// Cleared so that if getInputStream fails, the finally block does not
						// close the first reader a second time.
						reader = null;
						try {
							reader = new InputStreamReader(urlConnection.getInputStream());
								
							BufferedReader buff = new BufferedReader(reader);
							StringBuilder sb = new StringBuilder();
							String line;
							do {
								line = buff.readLine();
								if (line != null) {
									sb.append(line);
								}
							} while (line != null);
								
							final String ackResponse = sb.toString();
							// Because line breaks were stripped, "ok" followed by a newline still
							// matches.
							if (!"ok".equals(ackResponse)) {
								coins = 0;
								Log.e("SupersonicSDK", "Invalid server response: " + ackResponse);
							}
							return coins;
						} catch (Exception e) {
							Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
							return 0;
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (Exception e) {
								}
							}
							urlConnection.disconnect();
						}
					}
				} catch (MalformedURLException e) {
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
				} catch (IOException e) {
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
				} 
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mUpdateRunning = false;
			int index = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
			if (index >= 0) {
				mCurrentCurrencyListener.onReceivedCurrency(result);
				// poll the next listener right away
				if (index + 1 < mCurrencyListeners.size()) {
					mCurrentCurrencyListener = mCurrencyListeners.get(index + 1);
					mCurrencyRunner.run();
				} else {
					// we polled all listeners, start the timer
        			mCurrentCurrencyListener = mCurrencyListeners.get(0);
					mCurrencyTimeout = updateTimer(mCurrencyTimeout);
					// The timeout is in seconds and postDelayed takes milliseconds, so 120 becomes
					// 120000.
					mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
				}
			} else if (!mCurrencyListeners.isEmpty()) {
				// the polled listener was removed meanwhile, go on with the first one
				mCurrentCurrencyListener = mCurrencyListeners.get(0);
				mCurrencyRunner.run();
			}
		}
    }
}
