package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's shared message.
 */
public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}

}
