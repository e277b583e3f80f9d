/*
 * Lets the user ask for a password-reset verification code by entering a phone number. onCreate
 * loads the layout, binds the views through initViews, and wires the reset button. That button
 * builds a phone and type parameter list and runs MyAsyncTask, which posts it to the send-code
 * endpoint off the UI thread. The background step stores the returned codeId in the activity's
 * codeid field. onPostExecute then opens LoginSettingNewPassword with the prefixed phone and that
 * codeId. The top button, the hardware back key and onBackPressed all finish the screen with the
 * same slide-right animation.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class LoginForgetPasswordActivity extends Activity {
    /** 忘记密码页面顶部返回键 */
    private ImageButton returnButton;
    /** 重设密码按钮 */
    private RelativeLayout resetpassword;
    /** 存放用户输入的电话号码 */
    private EditText phone;
    /** 当前页面实例 */
    public static LoginForgetPasswordActivity instence = null;
    /**
     * Application context, handed to the HTTP helper from the background task.
     */
    private Context mContext;
    /**请求发送验证码的url */
    private static final String sendcodeUrl = "https://api.service.example/account/phone_send_code";
    /** 用户在找回密码 type=findPassword*/
    private static final String type = "findPassword";
    private MyAsyncTask myAsyncTask;
    /** 记录用户输入的电话号码 */
    private String phonenum;
    /** 记录返回的codeId */
    private String codeid;
    ToastUtils tu = new ToastUtils();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the slide-left enter animation applies to this screen's
        // arrival.
        overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
        super.onCreate(savedInstanceState);
        
        // Must precede setContentView, because the framework rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgetpassword);
        instence = this;
        mContext = getApplicationContext();
        // Portrait is locked only when UiConfig reports a single-pane layout.
        if (!UiConfig.isUseTwoPane()) {
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
        // Must run before the listeners below are attached, since they dereference the view fields
        // it fills.
        initViews();
        
        returnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.translate_to_right,
                        R.anim.translate_to_right_hide);
               
            }
        });
          
        resetpassword.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();            
                phonenum = phone.getText().toString();
                
                // Only empty input is rejected here, so any non-empty text, even letters, is sent
                // to the server.
                if (phonenum.length() == 0) {
                    tu.showMytoastCenter(getApplicationContext(),
                            "请输入正确的手机号码");
                    return;
                }
                NameValuePair phoneValue = new BasicNameValuePair("phone", "+86" + phonenum);
                NameValuePair typeValue = new BasicNameValuePair("type", type);
                 nameValuePairs.add(phoneValue);
                 nameValuePairs.add(typeValue);
                // A still-running request is cancelled before a new one starts. Both branches
                // create a fresh task because an AsyncTask instance can be executed only once.
                if (myAsyncTask != null
                        && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    myAsyncTask.cancel(true);
                    myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(nameValuePairs);
                } else {
                    myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(nameValuePairs);
                }
            }
        });
        
    }
    private void initViews() {
        //返回键
        returnButton = (ImageButton) findViewById(R.id.settingforgetpasswordtop_ib);
        //重设密码按钮
        resetpassword = (RelativeLayout) findViewById(R.id.settingforgetpassword_center_l3_rl);
        //电话号码
        phone = (EditText) findViewById(R.id.settingforgetpassword_center_l1_et);
    }
   
    /**
     * 监听手机实体按键
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.translate_to_right,
                        R.anim.translate_to_right_hide);
                
                break;

        }
        // Returns false for every key, including back after finishing, so no key press is reported
        // as consumed.
        return false;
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
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.translate_to_right,
                R.anim.translate_to_right_hide);

    }
 
    /**
     * Returns "fail" when the response has error_code and "success" when it has a string codeId.
     * It returns "" when parsing fails or codeId is missing or not a string, because the exception
     * is caught.
     */
    class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {

        MyHTTPHelper httphelper = new MyHTTPHelper();

        @Override
        protected void onPreExecute() {
            if (isCancelled())
                return;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result matches neither branch, so the user sees nothing when the response
            // could not be parsed.
            if (result.contains("fail")) {
                tu.showMytoastCenter(getApplicationContext(),
                        "请输入正确的手机号码");
            } 
            else if (result.contains("success")) {
                // codeid was written by doInBackground, which completes before onPostExecute runs.
                Intent intent = new Intent(LoginForgetPasswordActivity.this,
                        LoginSettingNewPassword.class);
                intent.putExtra("phone", "+86" + phonenum);
                intent.putExtra("codeId", codeid);
               
                startActivity(intent);
            }
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            String resultString = "";
            String result = httphelper.createHttp(sendcodeUrl,
                    params[0], mContext);
            JSONObject resultJson;
            try {
                resultJson = new JSONObject(result);
                // Any response containing error_code counts as failure, whatever its value.
                // Otherwise codeId must be present as a string, or the catch leaves the result
                // empty.
                if (resultJson.has("error_code")) {
                    resultString = "fail";    
                }else {
                    codeid = (String) resultJson.get("codeId");
                    resultString = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultString;
        }

    }
 
}
