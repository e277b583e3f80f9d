package com.tencent.android.tpush;

/**
 * Stand-in for the XG push SDK's clicked-notification result: the notification's custom content.
 */
public class XGPushClickedResult {

	private final String customContent;

	XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}

}
