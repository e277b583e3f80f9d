package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK (WeChat, the share target, can't be had here). The handle it makes
 * keeps the last request sent in lastSentReq, where a test can read it.
 */
public class WXAPIFactory {

	public static volatile SendMessageToWX.Req lastSentReq;

	/**
	 * appId and checkSignature go unused here, unlike the WeChat SDK.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredId;

			@Override
			public boolean registerApp(String id) {
				registeredId = id;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (registeredId == null) {
					return false;
				}
				lastSentReq = req;
				return true;
			}
		};
	}

}
