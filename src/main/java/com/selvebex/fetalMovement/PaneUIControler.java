/*
 * Base screen controller for the pane layouts: it owns the first-run overlay, the double-press
 * exit and an empty onResume hook that subclasses override.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvebex.fetalMovement.settings.UiConfig;

public class PaneUIControler {
	protected Activity mActivity;
	private ImageView main_full;
	private long exitTime=0;
	private Handler mHandler=new Handler();

	public PaneUIControler(Activity activity) {
		mActivity = activity;
	}

	public void initUI() {
		main_full = (ImageView) mActivity.findViewById(R.id.main_full);
		// The overlay shows only in one-pane mode while the first due-date flag is set; a tap
		// hides it and clears the flag so it stays hidden.
		if (!UiConfig.isUseTwoPane()) {
			if (UiConfig.ismIsFirstSetDuedate()) {
				main_full.setVisibility(View.VISIBLE);
			}
		}
		main_full.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UiConfig.ismIsFirstSetDuedate()){
					main_full.setVisibility(View.GONE);
					UiConfig.setmIsFirstSetDuedate(false);
				}

			}
		});

	}
	public void ExitApp() {
		// A second press within 2000 ms finishes and exits. Example: presses at t and t+1500 exit,
		// while t+2500 only shows the toast again; exitTime starts at 0, so the first press always
		// shows the toast.
		if((System.currentTimeMillis()-exitTime) > 2000){  
            Toast.makeText(mActivity, mActivity.getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();                                
            exitTime = System.currentTimeMillis();   
        } else {
        	mActivity.finish();
            System.exit(0);
        }
	}
	public void onBackPressed() {
		ExitApp();
	}	

	public void onResume() {
	}

	
}
