/*
 * Plain holder for one extra_table row: an int key and a long value, matching the INTEGER primary
 * key and NUMBER columns.
 */
package com.selvebex.fetalMovement.database;

public class ExtraInfo {
	private int extra_key;
	private long extra_value;
	public int getExtra_key() {
		return extra_key;
	}
	public void setExtra_key(int extra_key) {
		this.extra_key = extra_key;
	}
	public long getExtra_value() {
		return extra_value;
	}
	public void setExtra_value(long extra_value) {
		this.extra_value = extra_value;
	}
	
}
