/*
 * Shows a short toast at the bottom or a long toast in the center, keeping the most recent one in
 * the toast field.
 */
package com.selvebex.fetalMovement.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

	private Toast toast;
	
	/**
	 * Toast.makeText needs a thread with a Looper, so unlike showMytoastCenter this method should
	 * be called from the main thread.
	 */
	public void  showMytoastBottom(Context context,String showStr) {
		toast = Toast.makeText(context, showStr, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 20, 20);
		toast.show();
	}
	public void  showMytoastCenter(Context context,String showStr) {
		// Shown on the main thread, so background tasks may call it too.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				toast = Toast.makeText(context, showStr, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

}
