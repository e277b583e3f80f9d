/*
 * Plain holder for one contraction row, with a getter and setter per field and no logic. startTime
 * and endTime are longs, while inte and dura are kept as text.
 */
package com.selvebex.fetalMovement.database;

/**
 * Holds one Uterine (contraction) row.
 */
public class UterineVo {
	private int id;
	private long startTime;
	private long endTime;
	/**
	 * inte and dura are strings, so a caller that does arithmetic on them has to parse them first.
	 */
	private String inte;
	private String dura;
	private String IMEI;
	private String def1;
	private String def2;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public String getInte() {
		return inte;
	}
	public void setInte(String inte) {
		this.inte = inte;
	}
	public String getDura() {
		return dura;
	}
	public void setDura(String dura) {
		this.dura = dura;
	}
	public String getIMEI() {
		return IMEI;
	}
	public void setIMEI(String IMEI) {
		this.IMEI = IMEI;
	}
	public String getDef1() {
		return def1;
	}
	public void setDef1(String def1) {
		this.def1 = def1;
	}
	public String getDef2() {
		return def2;
	}
	public void setDef2(String def2) {
		this.def2 = def2;
	}

}
