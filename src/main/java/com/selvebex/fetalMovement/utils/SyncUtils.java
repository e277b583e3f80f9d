/*
 * Synchronizes two kinds of data with a remote service through form-encoded HTTP requests: the due
 * date, through the pregnantInfo endpoints, and fetal movement records. Each flow follows the same
 * session order: read the remote synctime, call send_begin to get a sendId, upload with
 * send_handle, close with send_commit, and then, if the commit reply names a recvId, pull batches
 * with recv_handle and acknowledge them with recv_commit. Received data is written back through
 * DataBaseUtil. The login user's token, the device cid read in the constructor and the shared
 * httphelper are used by every request. Most failures are logged, or caught at the top of each
 * public method.
 */
package com.selvebex.fetalMovement.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.ExtraInfo;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.database.SendDuedatePojo;
import com.selvebex.fetalMovement.database.UserInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtils {
	/**
	 * Performs every request in both flows, each time with a URL and a list of form pairs; a null
	 * reply is possible, as the checks after send_handle show.
	 */
	MyHTTPHelper httphelper = new MyHTTPHelper();
	TimeTransfer mTf = new TimeTransfer();

	/**
	 * Endpoints for the fetal movement session; the six pregnantInfo URLs below follow the same
	 * synctime, send_begin, send_handle, send_commit, recv_handle, recv_commit order for the due
	 * date.
	 */
	private String UrlSyncTime = "https://api.sync-host.example/sync/fetalMovement/get_remote_synctime";

	private String UrlgetSendId = "https://api.sync-host.example/sync/fetalMovement/send_begin";

	private String UrlSendHandle = "https://api.sync-host.example/sync/fetalMovement/send_handle";

	private String UrlCommit = "https://api.sync-host.example/sync/fetalMovement/send_commit";

	private String UrlRecvHandle = "https://api.sync-host.example/sync/fetalMovement/recv_handle";

	private String UrlFetalrecv_commit = "https://api.sync-host.example/sync/fetalMovement/recv_commit";

	private String pregnantInfoUrl = "https://api.sync-host.example/sync/pregnantInfo/get_remote_synctime";

	private String pregnantInfoSendBegin = "https://api.sync-host.example/sync/pregnantInfo/send_begin";

	private String pregnantInfoSendHadle = "https://api.sync-host.example/sync/pregnantInfo/send_handle";

	private String pregnantInfoSendCommit = "https://api.sync-host.example/sync/pregnantInfo/send_commit";

	private String pregnantInforecv_handle = "https://api.sync-host.example/sync/pregnantInfo/recv_handle";

	private String pregnantInforecv_commit = "https://api.sync-host.example/sync/pregnantInfo/recv_commit";

	/**
	 * Used only to show the centered toast when a fetal movement batch upload fails.
	 */
	ToastUtils tu = new ToastUtils();

	private Context appContext;

	/**
	 * Device identifier read once in the constructor and sent as the "cid" parameter on every
	 * request of both flows.
	 */
	private String cid;

	public SyncUtils(Context appContext) {
		this.appContext = appContext;

		TelephonyManager telephonyManager = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone state permission; the value it returns is stored unchanged
		// and reused for all later requests.
		cid = telephonyManager.getDeviceId();

	}

	@SuppressWarnings({ "unused", "deprecation" })
	// 同步预产期
	public void syncDueData() {
		DataBaseUtil dbu = new DataBaseUtil(appContext);

		if (dbu != null) {
			// Without an active, available network (see detect) the method returns without making
			// any request.
			if (detect(appContext)) {
				try {
					// If findLoginUserInfo returns null, the NullPointerException on the next line
					// is caught below and the sync stops.
					UserInfo mUserInfo = dbu.findLoginUserInfo();
					Integer mIadding_id = mUserInfo.getIadding_id();
					String mAdding_Token = mUserInfo.getCadding_token();
					String devicedid = cid;

					// 1.首先获取远端的同步时间
					List<NameValuePair> mList = new ArrayList<NameValuePair>();
					BasicNameValuePair pair = new BasicNameValuePair(
							"oauth_token", mAdding_Token);
					mList.add(new BasicNameValuePair("cid", devicedid));
					mList.add(pair);

					// Both the remote synctime and the sendId are requested with the same cid and
					// token pairs before either reply is checked.
					String syncTime = httphelper.createHttp(pregnantInfoUrl,
							mList);
					String SendIdJson = httphelper.createHttp(
							pregnantInfoSendBegin, mList);

					if (syncTime != null) {
						// 2.处理获取的远端同步时间
						JSONObject jsonObjectSyncTime = new JSONObject(
								syncTime);
						// In this flow the remote synctime is only carried through to
						// commitDuedate as currentRemoteSynctime; no local data is filtered by it.
						Integer mjsonObjectSyncTime = jsonObjectSyncTime
								.getInt("synctime");
						// 3.获取sendid 去服务器获取
						JSONObject mSendIdJson = new JSONObject(SendIdJson);

						// The cast requires sendId to be a JSON string; any other type throws
						// ClassCastException, which the outer catch handles.
						String mSendId = (String) mSendIdJson.get("sendId");
						List<NameValuePair> mListHandle = new ArrayList<NameValuePair>();
						BasicNameValuePair pair1 = new BasicNameValuePair(
								"oauth_token", mAdding_Token);
						BasicNameValuePair pair2 = new BasicNameValuePair(
								"cid", devicedid);
						mListHandle.add(new BasicNameValuePair("sendId", mSendId));
						mListHandle.add(pair2);
						mListHandle.add(pair1);
						// 打包预产期上传

						String s = dbu.findDueDate();
						try {
							// The stored due date text is parsed with the "yyyy-MM-dd" pattern and
							// divided by 1000, so the server gets seconds; text in another pattern
							// throws ParseException, which is only printed, so nothing is sent.
							long longtime = TimeTransfer.stringToLong(s,
									"yyyy-MM-dd") / 1000;
							Integer mode = mUserInfo.getImode();

							JSONArray newmJsonArray = new JSONArray();

							JSONObject newobj = new JSONObject();
							newobj.put("expected_date", longtime);
							// A mode of 0 is sent as 1 and any other stored mode is sent
							// unchanged; a null mode would throw on unboxing.
							if (mode == 0) {
								mode = 1;
							}
							newobj.put("mode", mode);
							// Exactly one record is uploaded, shaped as {"expected_date": seconds,
							// "mode": mode}.
							newmJsonArray.put(newobj);
							mListHandle.add(new BasicNameValuePair("records",
									newmJsonArray.toString()));
							String resultHandle = httphelper.createHttp(
									pregnantInfoSendHadle, mListHandle);
							// The commit step runs only when the send_handle reply has no
							// "error_code" text. A null reply, a failed request, counts as an error.
							if (resultHandle != null && !resultHandle.contains("error_code")) {
								// 上传成功后再提交
								commitDuedate(mjsonObjectSyncTime, mSendId, dbu, cid,
									mAdding_Token, mIadding_id);
							}else{
							  Log.d("上传时出错", "上传时出错");
							}
							} catch (ParseException e) {
						e.printStackTrace();
					}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	// 同步提交
	@SuppressWarnings("unused")
	private void commitDuedate(Integer mjsonObjectSyncTime, String mSendId,
			DataBaseUtil dbu, String cid, String mAdding_Token,
			Integer mIadding_id) throws ParseException, JSONException {
		// Closes the due-date send session and pulls any changes the server holds. startTime is
		// the last stored due-date synctime and endTime is the current time in seconds. On a
		// commit reply without error_code, the new synctime is stored before any records are
		// received, so a later failure in the receive loop leaves it stored.
		List<NameValuePair> mListCommitNamePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair pair = new BasicNameValuePair("sendId", mSendId);
		// The token sent below is read again from the database.
		UserInfo mUserInfo = dbu.findLoginUserInfo();
		String oauth_token = mUserInfo.getCadding_token();
		long duedatesynctime = mUserInfo.getLduedate_sync_time();
		long time = System.currentTimeMillis();
		// 获取系统当前时间戳
		String mtime = TimeTransfer
				.longToString(time, "yyyy-MM-dd HH:mm:ss");
		// The current time is formatted to whole seconds, parsed back and divided by 1000, giving
		// endTime in seconds.
		long mEndtime = //String 转Long
			   TimeTransfer.stringToLong(mtime, "yyyy-MM-dd HH:mm:ss")/1000;
			BasicNameValuePair pair1 = new BasicNameValuePair(
					"currentRemoteSynctime",
					String.valueOf(mjsonObjectSyncTime));
			BasicNameValuePair pair2 = new BasicNameValuePair("startTime",
					String.valueOf(duedatesynctime));
			BasicNameValuePair pair3 = new BasicNameValuePair("endTime",
					String.valueOf(mEndtime));
			BasicNameValuePair pair4 = new BasicNameValuePair("cid", cid);
			BasicNameValuePair pair5 = new BasicNameValuePair("oauth_token",
					oauth_token);
			mListCommitNamePairs.add(pair1);
			mListCommitNamePairs.add(pair3);
			mListCommitNamePairs.add(pair2);
			mListCommitNamePairs.add(pair);
			mListCommitNamePairs.add(pair5);
			mListCommitNamePairs.add(pair4);

			String result = httphelper.createHttp(pregnantInfoSendCommit,
					mListCommitNamePairs);

			// A null reply makes this constructor throw, and the exception propagates to the catch
			// in syncDueData.
			JSONObject mJsonObject = new JSONObject(result);
			if (!mJsonObject.has("error_code")) {
				// 同步成功，获取远端的同步时间
				Integer syncDuteDate = (Integer) mJsonObject.get("synctime");

				// 更新到 UserInfo表中，存储最新的远端更新时间
				dbu.updateUserInfoDuedateSyncTime(syncDuteDate);
				// 循环获取recv_handle
				Integer batchCount;
				String recvID;
				if ("null" != mJsonObject.get("recvId")
						.toString()) {
					recvID = (String) mJsonObject.get("recvId");
					// batchCount rounds of recv_handle follow, with batchNum counting up from 0;
					// for example, a batchCount of 3 sends batchNum 0, 1 and 2.
					batchCount = mJsonObject.getInt("batchCount");

					for (int i = 0; i < batchCount; i++) {
						List<NameValuePair> mList = new ArrayList<NameValuePair>();
						BasicNameValuePair pair6 = new BasicNameValuePair(
								"recvId", recvID);
						BasicNameValuePair pair7 = new BasicNameValuePair(
								"batchNum", String.valueOf(i));
						BasicNameValuePair pair8 = new BasicNameValuePair(
								"cid", cid);

						BasicNameValuePair pair9 = new BasicNameValuePair(
								"oauth_token", oauth_token);
						mList.add(pair6);
						mList.add(pair7);
						mList.add(pair8);
						mList.add(pair9);

						String results = httphelper.createHttp(
								pregnantInforecv_handle, mList);

						JSONObject mJsonRecv_Handle = new JSONObject(results);
						// records is read as text and then parsed again as a JSONArray, one object
						// per received due date.
						String mObject = mJsonRecv_Handle.getString("records");
						JSONArray mArray = new JSONArray(mObject);
				
						for (int m = 0; m < mArray.length(); m++) {
							JSONObject mJsonObjectfordueInfo = (JSONObject) mArray
									.get(m);
							Integer expected_date = mJsonObjectfordueInfo
									.getInt("expected_date");
							Integer update_time = mJsonObjectfordueInfo
									.getInt("update_time");
							Integer mode = mJsonObjectfordueInfo
									.getInt("mode");
							ExtraInfo mExtraInfo = new ExtraInfo();
							// Every received record is written to the same extra key 2, in array
							// order, batch after batch.
							mExtraInfo.setExtra_key(2);
							// Widening to long before multiplying avoids int overflow: 1700000000
							// seconds times 1000 exceeds the int range, while the long result is
							// 1700000000000 ms.
							mExtraInfo.setExtra_value((long) (expected_date) * 1000);
							dbu.updateExtraTable(mExtraInfo);

						}
						// 提交重写
						List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
						BasicNameValuePair pair10 = new BasicNameValuePair(
								"recvId", recvID);
						BasicNameValuePair pair11 = new BasicNameValuePair(
								"oauth_token", oauth_token);
						mNameValuePairs.add(pair10);
						mNameValuePairs.add(pair8);
						mNameValuePairs.add(pair11);

						// In this flow recv_commit is sent once per batch inside the loop and
						// reuses the cid pair built for recv_handle; an error reply is only
						// logged.
						String resultrecv_commit = httphelper
								.createHttp(pregnantInforecv_commit,
										mNameValuePairs);
						JSONObject resultJson = new JSONObject(resultrecv_commit);
						if (resultJson.has("error_code")) {
							Log.d("同步重写提交时异常", "同步重写提交时异常");
						}
					}
				}

			}

		}

	@SuppressWarnings("unused")
	private Context getApplicationContext() {
		// Returns the context from the constructor; syncPregnancy passes it to the toast.
		return appContext;
	}

	// 同步胎动数据
	@SuppressWarnings({ "deprecation", "null", "unused", })
	public void syncPregnancy() {
		try {
			DataBaseUtil dbu = new DataBaseUtil(appContext);

			if (dbu != null) {
				if (detect(appContext)) {

					UserInfo mUserInfo = dbu.findLoginUserInfo();

					// Users with id 0 are skipped entirely; a null id would throw on unboxing and
					// end the sync in the outer catch.
					if (mUserInfo.getIadding_id() != 0) {
						// 获取用户标识和token
						Integer mIadding_id = mUserInfo.getIadding_id();
						String mAdding_Token = mUserInfo.getCadding_token();
						String devicedid = cid;
						// 1.首先获取远端的同步时间
						List<NameValuePair> mList = new ArrayList<NameValuePair>();
						BasicNameValuePair pair = new BasicNameValuePair(
								"oauth_token", mAdding_Token);
						// 多个参数添加，一次提交所有post数据
						mList.add(new BasicNameValuePair("cid", cid));
						mList.add(pair);

						// 3.拿到远端同步时间放在JsonObjectSyncTime
						String syncTime = httphelper.createHttp(
								UrlSyncTime, mList);
						String SendIdJson = httphelper.createHttp(
								UrlgetSendId, mList);

						// Unlike syncDueData, a null synctime reply is not checked first; the
						// JSONObject constructor throws, and the outer catch ends the sync.
						JSONObject jsonObjectSyncTime = new JSONObject(
								syncTime);
						Integer mjsonObjectSyncTime = jsonObjectSyncTime
								.getInt("synctime");
						JSONObject mSendIdJson = new JSONObject(SendIdJson);

						String mSendId = (String) mSendIdJson.get("sendId");
						// batchSize from send_begin limits how many hour groups go into one
						// send_handle request; a value of 0 makes the division below throw
						// ArithmeticException, which is caught at the end.
						Integer mBatchSize = mSendIdJson.getInt("batchSize");

						List<NameValuePair> mListHandle = new ArrayList<NameValuePair>();
						BasicNameValuePair pair1 = new BasicNameValuePair(
								"oauth_token", mAdding_Token);
						BasicNameValuePair pair2 = new BasicNameValuePair(
								"cid", devicedid);
						mListHandle.add(new BasicNameValuePair("sendId",
								mSendId));
						mListHandle.add(pair2);
						mListHandle.add(pair1);

						// 读取本地胎动记录
						ArrayList<Fm_Table_Pojo> mDataInfos = dbu
								.findDatas();
						List<SendDuedatePojo> mListSendDuedatePojo = new ArrayList<SendDuedatePojo>();
						List<String> mListHours = new ArrayList<String>();
						// mHashMap maps an hour start, in seconds as text, to the space-separated
						// seconds of the records in that hour. mListHours holds the same keys in
						// first-seen order, but the upload order follows HashMap iteration, not
						// this list.
						HashMap<String, String> mHashMap = new HashMap<String, String>();
						Fm_Table_Pojo mPojo = null;
						if (mDataInfos != null) {
							for (int i = 0; i < mDataInfos.size(); i++) {
								mPojo = mDataInfos.get(i);
								try {

									// fm_key is a millisecond timestamp; only records whose
									// seconds value is newer than the remote synctime are grouped
									// and sent.
									long timeTs = mPojo.getFm_key();// --------判断时间是否已经上传过
									long time = timeTs / 1000;
									String mTime = TimeTransfer.longToString(
											timeTs, "yyyy-MM-dd HH:mm:ss");
									// 同步时间小于本地时间的
									if (time > mjsonObjectSyncTime) {

										// The first 14 characters of "yyyy-MM-dd HH:mm:ss" keep
										// the text up to the hour and its colon, and "00:00"
										// completes it, so 14:37:12 becomes 14:00:00 on the same
										// day before conversion to seconds.
										String data = String.valueOf(time);
										// 取出时间戳的整点时间
										String timeHour = mTime.substring(0,
												14) + "00:00";
										// 将值换成秒的时间戳
										String hour = String.valueOf(TimeTransfer
												.stringToLong(timeHour,
														"yyyy-MM-dd HH:mm:ss") / 1000);

										// Example: records at 14:05:10 and 14:40:00, processed as
										// seconds a and then b, share the 14:00:00 key, and its
										// value becomes "b a", with the value processed last
										// first.
										if (mListHours.contains(hour)) {
											String value = mHashMap.get(hour);
											String expenddate = data + " "
													+ value;
											mHashMap.remove(hour);
											mHashMap.put(hour, expenddate);
										} else {
											mListHours.add(hour);
											mHashMap.put(hour, data);
										}
									}
								} catch (ParseException e) {
									Log.d("时间转换异常", "时间转换异常");
								}
							}
							JSONArray mJsonArray = new JSONArray();
							JSONObject mJsonObject = null;
							// Each map entry becomes one pojo, so the list order, and with it the
							// batch order, is the map's iteration order.
							for (Map.Entry<String, String> e : mHashMap.entrySet()) {
								SendDuedatePojo mDuedatePojo = new SendDuedatePojo();
								mDuedatePojo.setHour(e.getKey());
								mDuedatePojo.setData(e.getValue());
								mListSendDuedatePojo.add(mDuedatePojo);
							}

							SendDuedatePojo mSendDuedatePojo = null;
							int mIforSize = 0;
							int mpojoSize = mListSendDuedatePojo.size();
							// Number of send_handle rounds. With 5 hour groups and a batchSize of
							// 2, 5/2+1 = 3 rounds carry 2, 2 and 1 groups. With 4 groups there are
							// also 3 rounds, and the last sends an empty array. With 0 groups
							// there is one round that sends "[]".
							int mCountKey = mpojoSize / mBatchSize + 1;
							for (int m = 0; m < mCountKey; m++) {
								// 每次最多传 mBatchSize 个值
								mJsonArray = new JSONArray();
								// n stops at batchSize or at the end of the list; the index
								// batchSize*m+n selects the m-th window, so with a batchSize of 2,
								// round m=2 starts at index 4.
								for (int n = 0; n < mBatchSize
										&& n <= mpojoSize
										&& mBatchSize * m + n <= mpojoSize - 1; n++) {
									mSendDuedatePojo = mListSendDuedatePojo
											.get(mBatchSize * m + n);

									mJsonObject = new JSONObject();
									try {

										mJsonObject.put("hour",
												mSendDuedatePojo.getHour());

										mJsonObject.put("data",
												mSendDuedatePojo.getData());

										// Each round sends only its own rows, in a new array and
										// a "records" pair that is taken out again after the request.
										mJsonArray.put(n, mJsonObject);

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								mIforSize++;
								String recordsJSON = mJsonArray.toString();
								BasicNameValuePair records = new BasicNameValuePair(
										"records", recordsJSON);
								mListHandle.add(records);
								String result = httphelper.createHttp(
										UrlSendHandle, mListHandle);
								mListHandle.remove(records);

								// A reply that is not valid JSON throws JSONException here, which
								// ends the sync in the outer catch without the toast.
								JSONObject mJsonObject2 = result == null ? null : new JSONObject(result);
								// On the first batch error, or no reply, the method shows a toast
								// and returns, so the session is never committed.
								if (mJsonObject2 == null || mJsonObject2.has("error_code")) {

									Log.d("同步数据时发生异常", "同步数据时发生异常");
								  tu.showMytoastCenter(getApplicationContext(), "同步时出错了");
									return;
								}
							}
							// The commit runs only after every round succeeded; a ParseException
							// from it is logged here, while a JSONException goes to the outer
							// catch.
							try {
								commitPregnancy(mjsonObjectSyncTime, mSendId,
										dbu, cid, mAdding_Token, mIadding_id);
							} catch (ParseException e) {
								e.printStackTrace();
								Log.d("时间转换时出现异常", "时间转换时出现异常");
							}

						}
					}
					
				}
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@SuppressWarnings("deprecation")
	private void commitPregnancy(Integer mjsonObjectSyncTime, String mSendId,
			DataBaseUtil dbu, String cid, String oauth_token,
			Integer mIadding_id) throws ParseException, JSONException {
		// Closes the fetal movement send session like commitDuedate, but uses the base due sync
		// time as startTime and the fetal movement endpoints. After storing the new synctime, it
		// downloads every batch, turns each seconds value into a millisecond row with the value
		// "fm" through addFm, and sends recv_commit once after all batches.
		List<NameValuePair> mListCommitNamePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair pair = new BasicNameValuePair("sendId", mSendId);
		UserInfo mUserInfo = dbu.findLoginUserInfo();
		// startTime is the stored base due sync time, which updateUserInfoBaseDueSyncTime below
		// replaces after a successful commit.
		long lastSyncTime = mUserInfo.getLbasedue_sync_time();
		long time = System.currentTimeMillis();
		// 获取系统当前时间戳
		String mtime = TimeTransfer
				.longToString(time, "yyyy-MM-dd HH:mm:ss");
		long mEndtime = //String 转Long
			   TimeTransfer.stringToLong(mtime, "yyyy-MM-dd HH:mm:ss")/1000;
			BasicNameValuePair pair1 = new BasicNameValuePair(
					"currentRemoteSynctime",
					String.valueOf(mjsonObjectSyncTime));
			BasicNameValuePair pair2 = new BasicNameValuePair("startTime",
					String.valueOf(lastSyncTime));
			BasicNameValuePair pair3 = new BasicNameValuePair("endTime",
					String.valueOf(mEndtime));
			BasicNameValuePair pair4 = new BasicNameValuePair("cid", cid);
			BasicNameValuePair pair5 = new BasicNameValuePair("oauth_token",
					oauth_token);
			mListCommitNamePairs.add(pair1);
			mListCommitNamePairs.add(pair3);
			mListCommitNamePairs.add(pair2);
			mListCommitNamePairs.add(pair);
			mListCommitNamePairs.add(pair5);
			mListCommitNamePairs.add(pair4);

			
			String result = httphelper
					.createHttp(UrlCommit, mListCommitNamePairs);

			JSONObject mJsonObject = new JSONObject(result);
			if (!mJsonObject.has("error_code")) {
				// 同步成功，获取远端的同步时间
				Integer newSyncTime = (Integer) mJsonObject.get("synctime");

				// 更新到 UserInfo表中，存储最新的远端更新时间
				dbu.updateUserInfoBaseDueSyncTime(newSyncTime);
				// 循环获取recv_handle
				Integer batchCount;
				String recvID;
				if ("null" != mJsonObject.get("recvId")
						.toString()) {
					recvID = (String) mJsonObject.get("recvId");
					// For example, a batchCount of 2 requests batchNum 0 and then 1, and each
					// batch adds its rows to the database before the next request.
					batchCount = mJsonObject.getInt("batchCount");

					for (int i = 0; i < batchCount; i++) {
						List<NameValuePair> mList = new ArrayList<NameValuePair>();
						BasicNameValuePair pair6 = new BasicNameValuePair(
								"recvId", recvID);
						BasicNameValuePair pair7 = new BasicNameValuePair(
								"batchNum", String.valueOf(i));
						BasicNameValuePair pair8 = new BasicNameValuePair(
								"cid", cid);
						
						BasicNameValuePair pair9 = new BasicNameValuePair(
								"oauth_token", oauth_token);
						mList.add(pair6);
						mList.add(pair7);
						mList.add(pair8);
						mList.add(pair9);
					
						
						String results = httphelper.createHttp(
								UrlRecvHandle, mList);

						
						JSONObject mJsonRecv_Handle = new JSONObject(results);
						String mObject = mJsonRecv_Handle.getString("records");
						List<String> mListData = new ArrayList<String>();
						JSONObject jsb=null;
						String data=null;
						String[] datas = new String[] {};
						JSONArray mArray = new JSONArray(mObject);
						for (int n = 0; n < mArray.length(); n++) {
							jsb = mArray.getJSONObject(n);
							
							data = jsb.getString("data");
							// data holds one or more seconds values separated by single spaces;
							// "1700000100 1700000000" gives two rows keyed 1700000100000 and
							// 1700000000000 ms, and a value without a space gives one row.
							if(data.contains(" ")){
								datas = data.split(" ");
								for (int j = 0; j < datas.length; j++) {
									System.err.println(datas[j]);
									// 开始写入sqlite的数据
									Fm_Table_Pojo mPojo = new Fm_Table_Pojo();
									// If a value is not a number, Long.valueOf throws
									// NumberFormatException, which ends the sync in the catch at
									// the end of syncPregnancy.
									long timeSave = Long.valueOf(datas[j])*1000;
									mPojo.setFm_key(timeSave);
									mPojo.setFm_value("fm");
									dbu.addFm(mPojo);
								}
							}else{
								Fm_Table_Pojo mPojo = new Fm_Table_Pojo();
								long datas2 = Long.valueOf(data)*1000;
								mPojo.setFm_key(datas2);
								mPojo.setFm_value("fm");
								dbu.addFm(mPojo);
							}

						}
						
					}
					/**
					 * 提交重写
					 * 
					 */
					List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
					BasicNameValuePair pair6 = new BasicNameValuePair(
							"recvId", recvID);
					BasicNameValuePair pair7 = new BasicNameValuePair(
							"cid", cid);
					BasicNameValuePair pair8 = new BasicNameValuePair(
							"oauth_token", oauth_token);
					mNameValuePairs.add(pair6);
					mNameValuePairs.add(pair7);
					mNameValuePairs.add(pair8);

					// Sent once after all batches, unlike the due-date flow; an error reply is
					// only logged, and the synctime stored above is kept.
					String resultrecv_commit = httphelper
							.createHttp(UrlFetalrecv_commit,
									mNameValuePairs);
					JSONObject resultJson = new JSONObject(resultrecv_commit);
					if (resultJson.has("error_code")) {
						Log.d("同步重写提交时异常", "同步重写提交时异常");
					}

					
				}

			}

		}

	// 检测网络
	public static boolean detect(Context con) {
		// Returns true only when the connectivity service exists and reports an active network
		// whose isAvailable is true; no other connection state is checked.
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				flag = true;
			}
		}
		return flag;

	}

}
