/*
 * Initialises UiConfig with the application context when the process starts, then starts
 * BackGroundService. The same service is stopped again when the platform reports termination or
 * low memory.
 */
package com.selvebex.fetalMovement.application;

import android.app.Application;
import android.content.Intent;

import com.selvebex.fetalMovement.service.BackGroundService;
import com.selvebex.fetalMovement.settings.UiConfig;

public class FetalMovementApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		UiConfig.init(this);
		
		Intent intent = new Intent(FetalMovementApplication.this,BackGroundService.class);
        startService(intent);
	}
	
	@Override
	public void onTerminate() {
		Intent intent = new Intent(FetalMovementApplication.this,BackGroundService.class);
        stopService(intent);
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		// After this stop, nothing in this class starts the service again until the next onCreate.
		Intent intent = new Intent(FetalMovementApplication.this,BackGroundService.class);
        stopService(intent);
		super.onLowMemory();
	}

}
