package com.selvebex.fetalMovement.database;

/**
 * One movement-sync record: the hour and its data.
 */
public class SendDuedatePojo {
	/**
	 * Both fields are kept as text exactly as set; nothing here parses them.
	 */
	private String hour;
	private String data;
	public String getHour() {
		return hour;
	}
	public void setHour(String hour) {
		this.hour = hour;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}

}
