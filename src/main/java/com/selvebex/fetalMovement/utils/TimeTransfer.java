package com.selvebex.fetalMovement.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns a date text of the given pattern into milliseconds and back, in the local time zone.
 */
public class TimeTransfer {

	public static long stringToLong(String time, String pattern) throws ParseException {
		// A new SimpleDateFormat is made on every call because that class is not thread-safe. Text
		// that does not match the pattern from its start throws ParseException.
		return new SimpleDateFormat(pattern).parse(time).getTime();
	}

	public static String longToString(long time, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

}
