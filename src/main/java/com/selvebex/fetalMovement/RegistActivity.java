/*
 * Registration screen: the click handler checks the phone number and password locally, then starts
 * a background task that posts them to the register-verify endpoint. If the server answers
 * {"result":1}, the same task asks the phone-send-code endpoint for an SMS code and keeps the
 * returned codeId. The task turns both replies into one short string ("success", an error code
 * such as "20004", or empty). onPostExecute maps that string to a toast or opens
 * PhoneVerificationActivity. The fields name, password and codeid are shared between the click
 * handler, the background work and the result handler.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册界面
 */
public class RegistActivity extends Activity {
	
	//点击主窗口后，获得焦点
	private RelativeLayout settingregist_center_l2_rl;
	//返回键
	private ImageButton back;
	//注册button
	private TextView registbutton;
	//密码框
	private EditText registpassword;
	//用户名框
	private EditText registusername;
	
	/**
	 * Set on each valid click before the task starts, and read again later by doInBackground and
	 * onPostExecute.
	 */
	private String password;
	private String name;
	private MyAsyncTask myAsyncTask;
	
	private Context mContext;
	/**
	 * Assigned in onCreate, so it holds the most recently created instance.
	 */
	public static RegistActivity instance = null;
	private final static String isRegistUrl;
	static{
		isRegistUrl = "https://api.babyapp.example/account/register_verify";
	}
	private final static String phonesendcodeUrl;
	static{
		phonesendcodeUrl = "https://api.babyapp.example/account/phone_send_code";
	}
	
	/**
	 * Sent as the "type" parameter when the verification code is requested.
	 */
	private static final String type = "register";
	/**
	 * Filled from the "codeId" field of the send-code reply and forwarded to the verification
	 * screen; it stays null if that reply has no codeId.
	 */
	private String codeid;
	ToastUtils tu = new ToastUtils();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the screen slides in from the right.
		this.overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingregist);
		instance = this;
		mContext = getApplicationContext();
		initViews();
		// Locks portrait orientation unless the two-pane layout is in use.
		if(!UiConfig.isUseTwoPane()){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
		//返回键监听
		back.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistActivity.this.finish();
				RegistActivity.this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);						
			}
		});
		
		registbutton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {			

				
				// If either field is empty, nothing happens and no message is shown.
				if(registpassword.getText().length() != 0 && registusername.getText().length() != 0){
					//获取名字和密码
					password = registpassword.getText().toString();
					name = registusername.getText().toString();
					//检测是否是手机号码
					boolean isMoble = isMobileNO(name);
					if(isMoble == false){
						tu.showMytoastCenter(getApplicationContext(), "请输入正确手机号码");
					}else if(password.length() < 6 || password.length() > 15){
						tu.showMytoastCenter(getApplicationContext(), "输入密码的长度应为6-15位，请重新输入");
					}else{
						// The server expects the country prefix, so "13812345678" is sent as
						// "+8613812345678".
						BasicNameValuePair phoneBasicNameValuePair = new BasicNameValuePair("phone", "+86" + name);
						BasicNameValuePair passwordBasicNameValuePair = new BasicNameValuePair("password", password);
						List<NameValuePair> listValues = new ArrayList<NameValuePair>();
						listValues.add(phoneBasicNameValuePair);
						listValues.add(passwordBasicNameValuePair);
						// An AsyncTask can run only once, so both branches create a fresh task; a
						// still-running earlier task is first cancelled with interruption.
						if(myAsyncTask != null && myAsyncTask.getStatus() == myAsyncTask.getStatus().RUNNING){
							myAsyncTask.cancel(true);
							myAsyncTask = new MyAsyncTask();
							myAsyncTask.execute(listValues);
						}else{
							myAsyncTask = new MyAsyncTask();
							myAsyncTask.execute(listValues);
						}			
					}
				}
			}
		});
		// Tapping the password row moves focus to the password field and asks the input method to
		// show the keyboard; flag 1 is SHOW_IMPLICIT.
		settingregist_center_l2_rl.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {

				registpassword.setFocusable(true);
				registpassword.setFocusableInTouchMode(true);
				registpassword.requestFocus();
				registpassword.requestFocusFromTouch();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, 1);
			}
		});
	}

	private void initViews(){
		registbutton = (TextView)findViewById(R.id.settingregist_center_l3_tv);
		registpassword = (EditText)findViewById(R.id.settingregist_center_l2_et);
		registusername = (EditText)findViewById(R.id.settingregist_center_l1_et);
		settingregist_center_l2_rl = (RelativeLayout)findViewById(R.id.settingregist_center_l2_rl);
		back = (ImageButton)findViewById(R.id.settingregisttop_ib);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; it must be paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * The hardware back key uses the same slide-out animation as the top back button.
	 */
	public void onBackPressed(){
		finish();
		this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}
	//异步类
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String>{
		MyHTTPHelper httpHelper = new MyHTTPHelper();
		@Override
		protected void onPreExecute() {
			if(isCancelled()){};
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The status is matched by substring; an empty string matches no branch, so nothing is
			// shown.
			if(result.contains("20004")){
				tu.showMytoastCenter(getApplicationContext(), "该手机已经注册过，请直接登录");
			}else if(result.contains("20003")){
				tu.showMytoastCenter(getApplicationContext(), "手机号输入错误");
			}else if(result.contains("20010")){
				tu.showMytoastCenter(getApplicationContext(), "验证码已发至您手机，请一分钟内无法重复发送");	
			}else if(result.contains("success")){
				//跳转到验证码界面
				Intent intent = new Intent(RegistActivity.this, PhoneVerificationActivity.class);
				// The same "+86"-prefixed phone, the codeId from the code request and the plain
				// password are passed on for the verification step.
				intent.putExtra("phone", "+86" + name);
				intent.putExtra("codeid", codeid);
				intent.putExtra("password", password);
				startActivity(intent);
			}
		}
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
			MyHTTPHelper httphelp = new MyHTTPHelper();
			//返回用户注册结果
			//注册成功返回：{"result":1}  注册失败返回：{"error_code":20003,"error_msg":"wrong phone format"}
			String result = httphelp.createHttp(isRegistUrl, params[0], mContext);
			// Only the length tells success from failure: {"result":1} is exactly 12 characters,
			// so any other length is parsed as an error body.
			int resultlenth = result == null ? 0 : result.length();

			if(resultlenth == 12){
				//注册成功  发送codeid验证码事件
				try {
					JSONObject resultjson = new JSONObject(result);
					// The cast assumes "result" parses as an Integer; a non-integer value throws
					// ClassCastException, which the catch below takes, leaving the result empty.
					Integer resultend = (Integer) resultjson.get("result");
					if(resultend == 1){
						//注册成功
						List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
						BasicNameValuePair phoneNameValuePair = new BasicNameValuePair("phone", "+86" + name);
						BasicNameValuePair typeNameValuePair = new BasicNameValuePair("type", type);
						phoneCodeValues.add(phoneNameValuePair);
						phoneCodeValues.add(typeNameValuePair);
						// A second request, sent only after registration succeeds, asks the server
						// to text a verification code.
						String phonecoderesult = httphelp.createHttp(phonesendcodeUrl, phoneCodeValues, mContext);
						JSONObject phonecoderesultObject = new JSONObject(phonecoderesult);
						// A reply with codeId gives "success"; without it, only error 20010 (code
						// already sent recently) is passed on, and any other code leaves the
						// result empty.
						if(phonecoderesultObject.has("codeId")){
							codeid = (String) phonecoderesultObject.get("codeId");
							resultString = "success";
						}else{
							Integer errcode = phonecoderesultObject.getInt("error_code");
							if(errcode == 20010){
								resultString = errcode.toString();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}else{
				//注册失败
				try {
					// An error body such as {"error_code":20003,"error_msg":"wrong phone format"}
					// yields "20003".
					JSONObject resultjson = new JSONObject(result);
					Integer error_code = (Integer) resultjson.get("error_code");
					// Only 20003 and 20004 are reported; any other code, or a parse or cast
					// failure in the catch, returns an empty string.
					if(error_code == 20003){
						//手机号码错误
						resultString = error_code.toString();
					}else if(error_code == 20004){
						//手机号码已被注册
						resultString = error_code.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			return resultString;
		}
		
	}
	
	public boolean isMobileNO(String mobiles){
		// Accepts 11 digits starting with 13x, 18x, or 15x except 154 (the class [^4,\D] excludes
		// 4, comma and non-digits); "15912345678" matches, "15412345678" does not.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}
