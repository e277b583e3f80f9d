/*
 * Sends the app's HTTP requests with the Apache HttpClient: form-encoded POSTs that return the
 * reply body as text, and a conditional download of an HTML page into local files. downloadFile
 * first POSTs to the page URL plus "?meta=1" through the context-aware createHttp and reads an
 * update time and an md5 from the JSON reply. It compares that time with the one DataBaseUtil
 * stored for the page, and only a newer server time leads to a GET of the page itself. detect
 * gates the context-aware POST on an active network.
 */
package com.selvebex.fetalMovement.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.WebViewCfgVO;
import com.selvebex.fetalMovement.md5.MD5Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHTTPHelper {
	
	/**
	 * Returns the UTF-8 body of a 200 reply, or null when detect finds no network, the status is
	 * not 200, or a protocol or IO error is caught. The User-Agent is built as
	 * "FetalMovement/<versionName> Android/<release>"; if the package lookup fails, the version
	 * segment is left out.
	 */
	public String createHttp(String url,List<NameValuePair> listValues,Context mContext){
		String content = null;
		boolean detect = MyHTTPHelper.detect(mContext);
		if(detect){
			StringBuilder sb = new StringBuilder();
	        sb.append("FetalMovement");
	        try {
	            PackageManager pm = mContext.getPackageManager();
	            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
	            String version = pi.versionName;
	            sb.append("/").append(version).append(" ");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        sb.append("Android/").append(Build.VERSION.RELEASE);
	        String userAgent = sb.toString();
			try {
				HttpPost httpPostInfo = new HttpPost(url);
				TelephonyManager TelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);  
				// The "cid" header carries the device id and is added only when that id is
				// non-empty.
				String szImei = TelephonyMgr.getDeviceId(); 
				if(!TextUtils.isEmpty(szImei)){
					httpPostInfo.addHeader("cid", szImei);
				}
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setUserAgent(httpParameters, userAgent);
				httpPostInfo.setEntity(new UrlEncodedFormEntity(listValues,HTTP.UTF_8));
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse resPose = httpClient.execute(httpPostInfo);
				if(resPose!= null && resPose.getStatusLine().getStatusCode()==200){
					Log.e("sss", "hasres");
					content = EntityUtils.toString(resPose.getEntity(),HTTP.UTF_8);
				}else{
					Log.e("sss", "nores");
				}
				// Each call builds its own client and shuts its connection manager down after the
				// body has been read, so calls share no connection state.
				httpClient.getConnectionManager().shutdown();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}
	/**
	 * Same POST flow as above but with no network check, no User-Agent and no "cid" header; it
	 * also returns null on a non-200 status or a caught error.
	 */
	public String createHttp(String url,List<NameValuePair> listValues){
		String content = null;
		try {
			HttpPost httpPostInfo = new HttpPost(url);
			HttpParams httpParameters = new BasicHttpParams();
			
			httpPostInfo.setEntity(new UrlEncodedFormEntity(listValues,HTTP.UTF_8));
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse resPose = httpClient.execute(httpPostInfo);
			if(resPose!= null && resPose.getStatusLine().getStatusCode()==200){
				Log.e("sss", "hasres");
				content = EntityUtils.toString(resPose.getEntity(),HTTP.UTF_8);
			}else{
				Log.e("sss", "nores");
			}
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	
	/**
	 * 根据URL指定的http资源, 抓取内容到本地文件. 
	 * @param filePath 本地文件目录
	 * @param httpUrl http文件的url
	 * @param htmlname 本地文件名
	 * @throws IOException
	 */
    public static void downloadFile(String filePath,String httpUrl,String htmlname,Context mContext) throws IOException{  
    	// Carries the server's checksum from the metadata step to the comparison after the
    	// download.
    	String MD5Str="";
    	DataBaseUtil util = new DataBaseUtil(mContext);
    	try {
			// The stored value is the device time of the last accepted replacement, as written
			// further down.
			long savedTime = util.findWebViewCfg(htmlname);
			MyHTTPHelper myHTTPHelper = new MyHTTPHelper();
			List<NameValuePair> listValues = new ArrayList<NameValuePair>();
			listValues.add(new BasicNameValuePair("aa", "aa"));
			String meta = myHTTPHelper.createHttp(httpUrl+"?meta=1", listValues, mContext);
			 JSONObject jObject = new JSONObject(meta);
			 // The server time is multiplied by 1000 to turn seconds into milliseconds, the unit
			 // of the stored time; for example, 1500 becomes 1500000.
			 long updateTime = jObject.getLong("update_time")*1000;
			 MD5Str = jObject.getString("md5");
			// A stored time equal to or later than the server's update means the local copy is
			// current, so nothing is fetched.
			if(savedTime>=updateTime){
				return;
			}
			
		} catch (Exception e) {
			// no metadata (no reply, or not its JSON): nothing to compare, so nothing is fetched
			e.printStackTrace();
			return;
		}
    	
    	HttpClient client = new DefaultHttpClient();
    	try {
    	    // With null params, getHttpGet leaves the URL unchanged.
    	    HttpGet get = getHttpGet(httpUrl, null, null);
    	    HttpResponse response = client.execute(get);
    	    
    	    if(response.getStatusLine().getStatusCode() == 200){
    	    	byte[] data = EntityUtils.toByteArray(response.getEntity());
    	    	BufferedOutputStream bos = null;
    	    	BufferedOutputStream bos_rightFile = null;
    	    	try {
    	    		// The raw bytes always go to the "_new.html" file, whether or not the checksum
    	    		// matches.
    	    		File f = new File(filePath + "/" +htmlname+ "_new.html");
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					// The checksum is computed over this decoded string, not over the raw bytes.
					String page =  new String(data);
					bos = new BufferedOutputStream(new FileOutputStream(f));
					bos.write(data);
					String MD5String = MD5Util.getMD5String(page);
					// only replace the live page when the checksum matches the server's
					if(MD5String.equals(MD5Str)){
						File right_f = new File(filePath + "/" +htmlname+ ".html");
						if (!right_f.getParentFile().exists()) {
							right_f.getParentFile().mkdirs();
						}
						bos_rightFile = new BufferedOutputStream(new FileOutputStream(right_f));
						bos_rightFile.write(data);
						WebViewCfgVO mCfgVO = new WebViewCfgVO();
						// This records the device's current time, not the server's update_time;
						// the next call compares against it.
						mCfgVO.setValue(System.currentTimeMillis());
						mCfgVO.setName(htmlname);
						util.updateWebViewCfg(mCfgVO);
					}
				} catch (Exception e) {
					// Write or database errors are only logged, and the method then returns
					// normally.
					e.printStackTrace();
				} finally{
					try {
						if(bos!=null){
							bos.close();
						}
						if(bos_rightFile!=null){
							bos_rightFile.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
    	    	
    	    }else{
    	    	// A non-200 reply becomes an IOException whose message joins the status code, the
    	    	// reason phrase and every header as name:value.
    	    	StringBuffer sb = new StringBuffer();
    	    	sb.append("httpStatus:");
    	    	sb.append(response.getStatusLine().getStatusCode());
    	    	sb.append(response.getStatusLine().getReasonPhrase());
    	    	sb.append(", Header: ");
    	    	Header[] headers = response.getAllHeaders();
    	    	for (Header header : headers) {
    	    		sb.append(header.getName());
    	    		sb.append(":");
    	    		sb.append(header.getValue());
				}
    	    	throw new IOException(sb.toString());
    	    }
    	} catch (ClientProtocolException e) {
    	    e.printStackTrace();
    	    // The error is logged and rethrown so the caller sees the failure; the finally block
    	    // still shuts the client down.
    	    throw e;
    	} catch (IOException e) {
    	    e.printStackTrace();
    	    throw e;
    	} finally {
    	    try {
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}

    } 

    /**
     * 根据目标URL构建 HttpGet对象
     * @param url 目标URL
     * @param params 查询参数
     * @param charset 参数编码
     * @return HttpGet对象
     */
    private static HttpGet getHttpGet(String url, Map<String, String> params, String charset) {
		// Appends each map entry as key=encoded value, using "?" first unless the URL already
		// holds one, then "&". For example, "a?x=1" with {k:"v w"} and UTF-8 gives "a?x=1&k=v+w".
		// A null value is sent as an empty string.
		StringBuffer urlSb = new StringBuffer(url);
		String fistKeyFix;
		if (params != null) {
			// 判断url里面是不是已经有参数
			if(url.indexOf('?') == -1){
				fistKeyFix = "?";
			}else{
				fistKeyFix = "&";
			}
			for (String key : params.keySet()) {
				urlSb.append(fistKeyFix).append(key).append("=");
				try {
					String value = params.get(key);
					if (value == null) {
						value = "";
					}
					urlSb.append(URLEncoder.encode(value, charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				fistKeyFix = "&";
			}
		}
		HttpGet httpGet = new HttpGet(urlSb.toString());

		return httpGet;
	}
	/**
	 * Returns true only when a ConnectivityManager exists and its active network info is non-null
	 * and reports available; it does not test whether a server is reachable.
	 */
	public static boolean detect(Context context) {
		boolean netState = false;
		
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				netState = true;
			}
		}
		return netState;
	}
}
