/*
 * Runs two self-rescheduling periodic jobs on a Handler tied to the Looper of the thread that
 * creates the service: an update check and a cloud sync. Each job reads its last-run time from
 * UiConfig and only does work once its period has passed. It stores the new time before the work
 * starts. It then posts a delayed message that calls the same job again, whether or not work ran.
 * onCreate starts both loops, and onDestroy clears the queue to stop them.
 */
package com.selvebex.fetalMovement.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.CheckUpdateAsyncTask;
import com.selvebex.fetalMovement.utils.SyncUtils;
import com.selvebex.fetalMovement.utils.TimeHelper;

public class BackGroundService extends Service {

	private static final String TAG = "BackGroundService";
	private static final int MSG_ID_CHECK_UPDATE = 1;
	private static final int MSG_ID_CLOUD_SYNC = 2;
	private static final long CHECK_UPDATE_PERIOD = 2*TimeHelper.HOUR;	//2 hours
	private static final long CLOUD_SYNC_PERIOD = 30*TimeHelper.MIN; 		//30 mins
	
	public static final String ACTION_NEW_VERSION_FOUND = "com.selvebex.fetalmovement.ACTION_NEW_VERSION_DETECTED";
	public static final String EXTRA_VERSION = "version";
	public static final String EXTRA_DOWNLOAD_URL = "download_url";

	/**
	 * Each message routes back to its job, and the job posts the next message, so one message per
	 * job stays in the queue.
	 */
	private Handler mHandler = new Handler (){
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == MSG_ID_CHECK_UPDATE){
				checkUpdate();
			}else if(msg.what == MSG_ID_CLOUD_SYNC){
				cloudSync();
			}
				
		}
	};


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only works while started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		checkUpdate(); //After service created, check update
		cloudSync(); //After service created, cloud sync
	}

	@Override
	public void onDestroy() {
		// A null token removes every pending message of both kinds, so neither loop fires after
		// the service is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void cloudSync() {

		long lastSyncMillis = UiConfig.getLastAutoCloudSyncTime();
		long currentMillis = System.currentTimeMillis();
		
		// With a 30-minute period: if the last sync was at minute 0 and now is minute 20, the gap
		// is 20 < 30 and the sync is skipped; the next tick at minute 50 syncs. Because the time
		// is persisted, restarting the service soon after a sync does not sync again.
		if(currentMillis - lastSyncMillis >= CLOUD_SYNC_PERIOD){
			Log.d(TAG, "Automatically cloud sync");
			
			// Recorded before the sync thread starts, so a failed sync still counts as a run for
			// the next 30 minutes.
			UiConfig.setLastAutoCloudSyncTime(currentMillis);
			
			// The sync calls run on their own thread, away from the Handler's thread; pregnancy
			// data syncs before due-date data.
			new Thread(new Runnable() {
				public void run() {
					SyncUtils syncUtils = new SyncUtils(getApplicationContext());
					syncUtils.syncPregnancy();
					syncUtils.syncDueData();
				}
			}).start();
		}
		
		mHandler.sendEmptyMessageDelayed(MSG_ID_CLOUD_SYNC, CLOUD_SYNC_PERIOD);
	}

	private void checkUpdate() {

		long lastUpdateMillis = UiConfig.getLastCheckUpdateTime();
		long currentMillis = System.currentTimeMillis();

		// The same elapsed-time gate as cloudSync, with a two-hour period.
		if (currentMillis - lastUpdateMillis >= CHECK_UPDATE_PERIOD) {

			UiConfig.setLastCheckUpdateTime(currentMillis);
			CheckUpdateAsyncTask checkTask = new CheckUpdateAsyncTask(
					getApplicationContext(), true) {

				// The broadcast carries the task's mVersion and mDownloadUrl under the extra keys
				// that CheckUpdateReceiver reads.
				protected void onNewVersionDetected() {
					Intent intent = new Intent(ACTION_NEW_VERSION_FOUND);
					intent.putExtra(EXTRA_VERSION, mVersion);
					intent.putExtra(EXTRA_DOWNLOAD_URL, mDownloadUrl);
					sendBroadcast(intent);
				}

				protected void onNoNewVersionDetected() {

				}
			};
			checkTask.execute();
		}
		
		mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_UPDATE, CHECK_UPDATE_PERIOD);

	}

}
