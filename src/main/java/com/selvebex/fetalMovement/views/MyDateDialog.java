/*
 * Date picker dialog that keeps a caller-given title fixed while the user changes the date.
 */
package com.selvebex.fetalMovement.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.DatePicker;

public class MyDateDialog extends DatePickerDialog{

	private String titleContext = "";

	// 重写Dialog的构造器，传入自定义的标题
	public MyDateDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth, String title) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		titleContext = title;
		this.setTitle(titleContext);
	}
	/**
	 * 点击日期改变时，调用的方法（也可以理解为日期监听方法，时刻监听日期是否被改变了~）
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int month,
			int day) {
		// Reapplies the stored title after the superclass handles the change, so the title stays
		// the one passed to the constructor.
		super.onDateChanged(view, year, month, day);
		this.setTitle(titleContext);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
}
