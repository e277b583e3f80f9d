package com.selvebex.fetalMovement.database;

/**
 * Holds one webViewCfg row: a downloaded page's name and the time it was saved.
 */
public class WebViewCfgVO {
	private String name;
	/**
	 * The save time for the page named by name. Nothing here checks its unit.
	 */
	private long value;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getValue() {
		return value;
	}
	public void setValue(long value) {
		this.value = value;
	}

}
