/*
 * Turns the service's new-version broadcast into a launch of NewVersionDialogActivity, copying the
 * version and download URL into the activity's intent. It also logs package-added broadcasts and
 * does nothing else with them.
 */
package com.selvebex.fetalMovement.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selvebex.fetalMovement.NewVersionDialogActivity;

public class CheckUpdateReceiver extends BroadcastReceiver {

	private String mNewVersion;
	private String mDownloadUrl;
	
	public CheckUpdateReceiver(){
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle extra = intent.getExtras();
		// Extras are only read in this branch; the action string must match BackGroundService's
		// constant exactly.
		if (intent.getAction().equals(BackGroundService.ACTION_NEW_VERSION_FOUND)){
			mNewVersion=extra.getString(BackGroundService.EXTRA_VERSION);
			mDownloadUrl=extra.getString(BackGroundService.EXTRA_DOWNLOAD_URL);
			
			Intent startDialogIntent = new Intent(context,
					NewVersionDialogActivity.class);
			// NEW_TASK is needed because the activity is started from a receiver's context rather
			// than from an activity.
			startDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startDialogIntent.putExtra(BackGroundService.EXTRA_VERSION, mNewVersion);
			startDialogIntent.putExtra(BackGroundService.EXTRA_DOWNLOAD_URL,
					mDownloadUrl);
			context.startActivity(startDialogIntent);
			
		}
		
		// This branch only logs the package data string and launches nothing.
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
			 String packageName = intent.getDataString();
		       System.out.println("android.intent.action.PACKAGE_ADDED---------------" + packageName);
		       Log.e("s", "android.intent.action.PACKAGE_ADDED---------------" + packageName);
		}
	}
}
