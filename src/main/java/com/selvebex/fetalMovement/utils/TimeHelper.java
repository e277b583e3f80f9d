/*
 * Parses and formats dates in the device's default time zone, using "yyyy.MM.dd" unless another
 * pattern is given, and defines millisecond lengths of common time units.
 */
package com.selvebex.fetalMovement.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {

	public static final String DATE_FOAMAT = "yyyy.MM.dd";

	public static final long SEC = 1000;

	public static final long MIN = 60 * 1000;

	public static final long HOUR = 60 * 60 * 1000;

	public static final long DAY = 24 * 60 * 60 * 1000;

	public static Date parserDate(String raw) {
		return parserDate(raw, DATE_FOAMAT);
	}

	@SuppressLint("SimpleDateFormat")
	public static Date parserDate(String raw, String foamat) {
		SimpleDateFormat mDateFormat = new SimpleDateFormat(foamat);
		mDateFormat.setTimeZone(TimeZone.getDefault());
		// Text that cannot be parsed returns null instead of throwing, so callers must check for
		// null; a new formatter is built on every call.
		try {
			Date date = null;
			synchronized (mDateFormat) {
				date = mDateFormat.parse(raw);
			}
			return date;
		} catch (ParseException e) {}
		return null;
	}

	@SuppressLint("SimpleDateFormat")
	public static String encodeDate(long time) {
		Date date = new Date(time);
		SimpleDateFormat mDateFormat = new SimpleDateFormat(DATE_FOAMAT);
		return mDateFormat.format(date);
	}
}
