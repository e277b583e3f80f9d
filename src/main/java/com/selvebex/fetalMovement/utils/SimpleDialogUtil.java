package com.selvebex.fetalMovement.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message with a title and one button that closes it.
 */
public class SimpleDialogUtil {

	public void dialog(Context context, String message, String title) {
		// The button has no listener, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

}
