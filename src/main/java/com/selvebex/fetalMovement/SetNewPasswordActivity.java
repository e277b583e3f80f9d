/*
 * Final step of a password reset. The phone, codeId and code come from the launching intent; once
 * a new password of 6 to 15 characters is entered, all four values are posted to the
 * update-password endpoint on a background task. A reply containing error_code becomes "fail",
 * which closes only this screen. Any other JSON reply becomes "success", which also finishes the
 * two earlier reset screens through their static instence fields. initBundle must run in onCreate
 * before the OK button can be used, because the request is built from the fields it sets.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置新密码
 */
public class SetNewPasswordActivity extends Activity {

	//Top返回键
	private ImageView back;
	//输入设置的新密码
	private EditText setpassword;
	//点击OK键
	private RelativeLayout OK;
	//异步对象
	private MyAsyncTask myAsyncTask ;
	//接受传递的数据
	private Bundle bundle;
	/**
	 * These three are set only by initBundle from the intent extras and are sent unchanged with
	 * the new password.
	 */
	private String phone;
	private String code;
	private String codeid;
	private Context mContext;
	private final static String updatepasswordUrl;
	static{
		updatepasswordUrl = "https://api.babyapp.example/account/update_password";
	}
	ToastUtils tu = new ToastUtils();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setnewpassword);
		initViews();
		mContext = getApplicationContext();
		// Reads the extras once at creation; the key for the code id is "codeId", with a capital
		// I.
		initBundle();
		if(!UiConfig.isUseTwoPane()){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
		//返回键监听
		back.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetNewPasswordActivity.this.finish();
				SetNewPasswordActivity.this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);						
			}
		});
		OK.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String newpassword = setpassword.getText().toString();

				// Length counts characters of the raw text, so a 15-character password passes and
				// 16 is rejected with a toast.
				if(setpassword.getText().length() < 6 || setpassword.getText().length() > 15){
					tu.showMytoastCenter(getApplicationContext(), "新密码的长度应为6-15位，请重新输入");
				}else{
					// Sends four form parameters: code, password, codeId and phone.
					List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
					BasicNameValuePair phoneNameValuePair = new BasicNameValuePair("phone", phone);
					BasicNameValuePair codeIdNameValuePair = new BasicNameValuePair("codeId", codeid);
					BasicNameValuePair passwordNameValuePair = new BasicNameValuePair("password", newpassword);
					BasicNameValuePair codeNameValuePair = new BasicNameValuePair("code", code);
					listNameValuePairs.add(codeNameValuePair);
					listNameValuePairs.add(passwordNameValuePair);
					listNameValuePairs.add(codeIdNameValuePair);
					listNameValuePairs.add(phoneNameValuePair);

					// Cancels any task still running and always starts a new one, because an
					// AsyncTask instance cannot be executed twice.
					if(myAsyncTask != null && myAsyncTask.getStatus() == myAsyncTask.getStatus().RUNNING){
						myAsyncTask.cancel(true);
						myAsyncTask = new MyAsyncTask();
						myAsyncTask.execute(listNameValuePairs);
					}else{
						myAsyncTask = new MyAsyncTask();
						myAsyncTask.execute(listNameValuePairs);
					}	
				}

			}
		});
	}

	private void initViews(){
		back = (ImageView)findViewById(R.id.settingsetwordtop_ib);
		setpassword = (EditText)findViewById(R.id.setnewpassword_tv);
		OK = (RelativeLayout)findViewById(R.id.setnewpassword_bottom_rl);
	}
	
	private void initBundle(){
		bundle = getIntent().getExtras();
		// phone and codeId are cast from Object, while code uses getString.
		phone = (String) bundle.get("phone");
		codeid = (String) bundle.get("codeId");
		code = bundle.getString("code");
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	public void onBackPressed(){
		finish();
		this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}
	//异步
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String>{
		MyHTTPHelper httphelper = new MyHTTPHelper();
		
		@Override
		protected void onPreExecute() {
			if(isCancelled()){};
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An empty result, which comes from an unparsable reply, matches neither branch, so
			// the screen stays open with no message.
			if(result.contains("fail")){
				//修改出错
				//关闭当前界面
				SetNewPasswordActivity.this.finish();
				SetNewPasswordActivity.this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}else if(result.contains("success")){
				//修改密码成功
				LoginSettingNewPassword.instence.finish();
				LoginForgetPasswordActivity.instence.finish();
				//关闭当前界面
				SetNewPasswordActivity.this.finish();
				SetNewPasswordActivity.this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		}
		
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String stringResult = "";
			String result = httphelper.createHttp(updatepasswordUrl, params[0], mContext);
			try {
				JSONObject resultobject = new JSONObject(result);
				// Any parsable JSON object without error_code counts as success; the reply body is
				// not checked any further.
				if(resultobject.has("error_code")){
					stringResult = "fail";
				}else{
					stringResult = "success";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return stringResult;
		}
		
	}
	
}
