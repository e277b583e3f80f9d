/*
 * Plain holder for one fm_table row: the BIGINT fm_key column as a long and the TEXT fm_value
 * column as a String.
 */
package com.selvebex.fetalMovement.database;

public class Fm_Table_Pojo {
	private long fm_key;
	private String fm_value;
	public long getFm_key() {
		return fm_key;
	}
	public void setFm_key(long fm_key) {
		this.fm_key = fm_key;
	}
	public String getFm_value() {
		return fm_value;
	}
	public void setFm_value(String fm_value) {
		this.fm_value = fm_value;
	}
	
}
