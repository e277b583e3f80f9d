/*
 * Collects string constants shared across the app: server URLs, local file and asset paths, intent
 * type values, and user-facing message text. The URL fields that call UiConfig are evaluated once,
 * when this class is first loaded, so they take whatever hosts UiConfig holds at that point. Later
 * host changes made through UiConfig setters never reach them.
 */
package com.selvebex.fetalMovement.utils;

import com.selvebex.fetalMovement.settings.UiConfig;

public class FinalContext {

    public static final String APP_DB_DIRNAME = "localfetalMovement";
	/**
	 * If this class loads before UiConfig.init, these URLs use UiConfig's initializer hosts rather
	 * than the stored ones.
	 */
	public static final String HOWTOURL = "https://" + UiConfig.getmServerapi() + "/fetalMovement/howto/";
	public static final String TOOLURL = "https://" + UiConfig.getmServerapi() + "/fetalMovement/tool/";
	public static final String INVITEINFO_URL = "http://" + UiConfig.getmServerapi() + "/fetalMovement/get_invite_info";
	/**
	 * Points into the app's private files directory, found by its package name.
	 */
	public static final String URL_LOCAL_SAVE = "file:///data/data/com.selvebex.fetalMovement/files/";
	public static final String FEEDBACK_EMAIL = "feedback@babycare.example";
	public static final String FETALMOVEMENTTOOL = "app-tool";
	public static final String TYPE = "type";
	public static final String NORESULT = "noresult";
	public static final String EXPECT = "expect";
	public static final String EVALUATION = "evaluation";
	public static final String MORETITLE = "moretitle";
	public static final String MOREURL = "moreurl";
	public static final String DUEDATE = "duedate";
	public static final String ERROR = "error";
	public static final String SUCCESS = "success";
	public static final String REALCONUT = "实际记录";
	public static final String TIME = "次";
	public static final String NONEWVERSON = "恭喜您，已经是最新版本";
	public static final String URLWITHHOWMUCH = "http://" + UiConfig.getmServerwww() + "/static/fm/html/howto.html";
	public static final String PATH = "file:///android_asset/www_android/html/";
	public static final String URL_LOCAL = "file:///android_asset/";
	public static final String NOTLOGININ = "未登录";
	public static final String HOWTORECORD = "howtorecord";
	public static final String STARTTIMESTRING = "开始时间：";
	/**
	 * A date pattern in java.text.SimpleDateFormat syntax; HH gives a 24-hour clock.
	 */
	public static final String TIMETYPE = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Durations here are stored as strings, so callers must parse them before doing arithmetic;
	 * 300000 ms is 5 minutes.
	 */
	public static final String FIVEMIN = "300000";
	public static final String DUEDATEGONE = "恭喜您，宝宝已经出生了";
	public static final String YEARMIN = "24192000000";
	public static final String NOTFIVEMIN = "notfivemin";
	public static final String FOETUSWEIGHT = "foetusweight";
	public static final String DELETE_MSG = "恭喜你删除成功";
	public static final String DELETE_NORESULT_MSG = "你的胎动记录已经全部删除了哦~";
	public static final String DELETE_ERROR_MSG = "删除失败了";
	public static final String DELETE_DIALOG_MSG = "你确定删除最近记录的这条胎动吗？";
	public static final String DELETE_DIALOG_OK = " 确定";
	public static final String DELETE_DIALOG_DISMISS = "取消";
	public static final String DELETE_GONE_MSG = "你最近的一条记录已经被删除了";
	/**
	 * Unlike the URLs above, this host is fixed and does not follow UiConfig's stored API host.
	 */
	public static final String INITURL = "http://api.babycare.example/fetalMovement/get_conf";
	public static final String HONEY = "亲爱的";
	
	public static final String ACTION_RELOAD = "com.selvebex.fetalmovement.ACTION_RELOAD";

	/**
	 * type=fm 胎动， type=delete 删除
	 */
	public static final String ACTION_VALUE_FM = "fm";
	public static final String ACTION_VALUE_DELETE = "delete";
	/**
	 * Besides the two values named in the note above, the type value can also be delete_gone,
	 * start or finish.
	 */
	public static final String ACTION_VALUE_DELETE_GONE = "delete_gone";
	public static final String ACTION_VALUE_START = "start";
	public static final String ACTION_VALUE_FINISH = "finish";
	
	public static final String FETAL_MOVEMENT_TITLE = "title";
	public static final String FETAL_MOVEMENT_TEXT = "text";
	public static final String FETAL_MOVEMENT_DESCRIPTION = "description";
	public static final String FETAL_MOVEMENT_LINK = "link";
}
