/*
 * Holds the OAuth 2.0 settings the app passes to the SDK login: the app key placeholder, the
 * registered redirect page, and the comma-separated permission scopes requested.
 */
package com.selvebex.fetalMovement.utils;

public interface Constants {

	/**
	 * 官方http://open.weibo.com/上自己申请的APP_KEY
	 */
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

	/**
	 * 官方http://open.weibo.com/上自己设置的回调页
	 */
	public static final String REDIRECT_URL = "http://www.babycare.example/oauth2/callback";


	/**
	 * WeiboSDK采用的是OAuth2.0标准协议认证微博授权, 其中scope参数可以设置如下接口
	 */
	public static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog," + "invitation_write";
}
