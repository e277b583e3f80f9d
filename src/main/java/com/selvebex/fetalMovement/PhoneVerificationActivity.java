/*
 * Collects a four-digit SMS code typed one digit per field, then registers the phone account and
 * logs it in. The phone, password and code id come from the launching intent's extras. A 90-second
 * countdown keeps the resend label disabled. Resending runs MyAsyncTask, which posts the phone to
 * the send-code endpoint and replaces codeid with the server's new id. Confirming runs
 * MyReAsyncTask, which registers, fetches a password-grant token, stores a logged-in user row and
 * starts pregnancy sync; its UI-thread callback then closes this screen, the registration screen
 * and the login screen.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.SyncUtils;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends Activity {
    private EditText num1;
    private EditText num2;
    private EditText num3;
    private EditText num4;
    /**
     * Each field's text is captured in beforeTextChanged so the matching onTextChanged can find
     * and delete the older character once the field holds two.
     */
    private String num1Text;
    private String num2Text;
    private String num3Text;
    private String num4Text;
    private ImageButton back;
    private TextView resend;
    private Context mContext;
    private Bundle bundle;
    private TimeCount time; //计时器
    private RelativeLayout OK;
    private String phone; //电话
    private String password; //密码
    /**
     * Starts as the "codeid" extra and is overwritten by MyAsyncTask.doInBackground after each
     * successful resend, so the next registration sends the newest id.
     */
    private String codeid; //验证码Id
    private MyAsyncTask myAsyncTask; //异步任务 发送验证码
    private MyReAsyncTask myReAsyncTask; //异步任务 注册
    private static final String phonesendcodeUrl = "https://api.app.example/account/phone_send_code";
    private static final String registUrl = "https://api.app.example/account/register";
    private static final String loginUrl = "https://api.app.example/oauth2/token";
    private static final String grant_type = "password";
    private static final String type = "register";
    private static final String client_id = "YOUR_CLIENT_ID";
    private static final String client_secret = "YOUR_CLIENT_SECRET";
    ToastUtils tu = new ToastUtils();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.phoneverification);
	    // 90000 ms in total with 1000 ms ticks makes the resend label count down from about 90
	    // seconds before onFinish makes it clickable again.
	    time = new TimeCount(90000, 1000);
	    time.start();
	    initViews();
	    // Runs after initViews and before any listener fires; the launching intent must carry
	    // extras with "phone", "codeid" and "password", because the bundle is read without a null
	    // check.
	    initBundle();
        if(! UiConfig.isUseTwoPane()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	    // Both background tasks pass this context to MyHTTPHelper for their requests.
	    mContext = getApplicationContext();
	    num1.requestFocus();
	    back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneVerificationActivity.this.finish();
                PhoneVerificationActivity.this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
            }
        });
	    resend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label can only be clicked after the countdown has finished, so this click
                // restarts the full 90 seconds and disables resending again.
                time.start(); //重新开始计时器
                List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
                NameValuePair phone1  = new BasicNameValuePair("phone",phone);
                NameValuePair type  = new BasicNameValuePair("type",PhoneVerificationActivity.type);
                phoneCodeValues.add(phone1);
                phoneCodeValues.add(type);
                // A task still running is cancelled before a new one is started. A cancelled
                // AsyncTask never reaches onPostExecute, so only the newest request can show the
                // resent toast. Both branches end by starting a fresh task.
                if(myAsyncTask != null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING){
                    myAsyncTask.cancel(true);
                    myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(phoneCodeValues);
                }else{
                    myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(phoneCodeValues);
                }
            }
        });
	    OK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // findCode returns the joined digits even when it shows its warning, so the length
                // check is the real gate. For example, fields "1", "2", "" and "4" give "124",
                // which has length 3, so nothing is sent.
                String code = findCode();
                if(code.length() == 4){
                    List<NameValuePair> registCodeValues = new ArrayList<NameValuePair>();
                    NameValuePair phone1  = new BasicNameValuePair("phone",phone);
                    NameValuePair password1  = new BasicNameValuePair("password",password);
                    NameValuePair codeid1  = new BasicNameValuePair("codeId",codeid);
                    NameValuePair code1  = new BasicNameValuePair("code",code);
                    registCodeValues.add(phone1);
                    registCodeValues.add(password1);
                    registCodeValues.add(codeid1);
                    registCodeValues.add(code1);
                    // Same replace-if-running rule as resend, so only the latest registration
                    // attempt can finish the screens.
                    if(myReAsyncTask != null && myReAsyncTask.getStatus() == AsyncTask.Status.RUNNING){
                        myReAsyncTask.cancel(true);
                        myReAsyncTask = new MyReAsyncTask();
                        myReAsyncTask.execute(registCodeValues);
                    }else{
                        myReAsyncTask = new MyReAsyncTask();
                        myReAsyncTask.execute(registCodeValues);
                    }
                }
            }
        });
	    // Each field swaps between the input and not-input backgrounds as it gains or loses focus.
	    num1.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    num1.setBackgroundResource(R.drawable.settingnewpasswordinput);
                }else{
                    num1.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        num2.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    num2.setBackgroundResource(R.drawable.settingnewpasswordinput);
                }else{
                    num2.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        num3.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    num3.setBackgroundResource(R.drawable.settingnewpasswordinput);
                }else{
                    num3.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        num4.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    num4.setBackgroundResource(R.drawable.settingnewpasswordinput);
                }else{
                    num4.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
//每个输入框只保留一个字符
        num1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Keeps one character by removing the previous one. If the field held "5" and the
                // user types 7 after it, the text "57" has "5" at index 0, leaving "7"; typing
                // before it gives "75" and also leaves "7". Math.max turns a not-found -1 into 0,
                // so the first character is dropped instead. The setText call fires this watcher
                // again, but the text then has length 1, so the loop stops there.
                String mCS  = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if(mCS.length()>1){
                String mNum1Text = num1Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum1Text)));
                    num1.setText(sb.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    // 获取输入框上一个字符串，在还没发生改变之前
                    num1Text = s.toString();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Writes the field's current text to standard error on every change.
                System.err.println(s);
                // After any change, focus moves to the first empty field. A typed digit therefore
                // advances to the next field, and clearing a digit pulls focus back to that field.
                NextFouces();
            }
        });
        num2.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Same one-character rule as the first field, using num2Text as the old value.
                String mCS  = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if(mCS.length()>1){
                String mNum2Text = num2Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum2Text)));
                    num2.setText(sb.toString());
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    // 获取输入框上一个字符串，在还没发生改变之前
                    num2Text = s.toString();
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                NextFouces();
            }
        });
        num3.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Same one-character rule, using num3Text.
                String mCS  = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if(mCS.length()>1){
                String mNum3Text = num3Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum3Text)));
                    num3.setText(sb.toString());
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    // 获取输入框上一个字符串，在还没发生改变之前
                    num3Text = s.toString();
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                NextFouces();
            }
        });
        num4.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Same one-character rule, using num4Text.
                String mCS  = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if(mCS.length()>1){
                String mNum4Text = num4Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum4Text)));
                    num4.setText(sb.toString());
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    // 获取输入框上一个字符串，在还没发生改变之前
                    num4Text = s.toString();
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                NextFouces();
            }
        });
	}
	/**
	 * Joins the four fields in order. It shows a toast asking for all four digits when any field
	 * is empty, but it never stops the return, so callers must check that the result has length 4.
	 */
	protected String findCode() {
	    String number1  = num1.getText().toString();
	    String number2  = num2.getText().toString();
	    String number3  = num3.getText().toString();
	    String number4  = num4.getText().toString();
		if("" == number1 || "" == number2 || "" == number3 || "" == number4){
			tu.showMytoastCenter(this, "请完整输入四位验证码");
		}else if(number2.length() == 0){
			tu.showMytoastCenter(this, "请完整输入四位验证码");
		}else if(number4.length() == 0){
			tu.showMytoastCenter(this, "请完整输入四位验证码");
		}else if(number1.length() ==0 ){
			tu.showMytoastCenter(this, "请完整输入四位验证码");
		}else if(number3.length() == 0){
			tu.showMytoastCenter(this, "请完整输入四位验证码");
		}
		 return number1+number2+number3+number4;
	}
    private void initBundle() {
        // Fails with a null reference if the activity was started without extras.
        bundle = getIntent().getExtras();
        phone = (String) bundle.get("phone");
        codeid = (String) bundle.get("codeid");
        password = (String) bundle.get("password");
    }
    /**
     * <p>绑定UI控件
     */
	private void initViews() {
		num1 = (EditText) this.findViewById(R.id.settingphoneverification_center2_rl1_tv);
		num2 = (EditText) this.findViewById(R.id.settingphoneverification_center2_rl2_tv);
		num3 = (EditText) this.findViewById(R.id.settingphoneverification_center2_rl3_tv);
		num4 = (EditText) this.findViewById(R.id.settingphoneverification_center2_rl4_tv);
		back = (ImageButton) this.findViewById(R.id.settingphoneverification_top_ib);
		resend = (TextView) this.findViewById(R.id.settingphoneverification_center_rl_rl_tv);
		OK = (RelativeLayout) this.findViewById(R.id.settingforgetpassword_center_l3_rl);
	}
	/**
	 * 焦点自动落到第一个空的Editext
	 */
	private void NextFouces(){
	    // The map keys 1 to 4 give the scan below the field order that users fill in.
	    HashMap<Integer,EditText> mHashMap  = new HashMap<Integer, EditText>();
	    mHashMap.put(1, num1);
	    mHashMap.put(2, num2);
        mHashMap.put(3, num3);
        mHashMap.put(4, num4);
        // Scans fields 1 to 4 and focuses only the first empty one. With "3", "", "" and "" in the
        // fields, field 2 gets focus; when all four are filled, focus stays where it is.
        for(int i =1;i<5;i++){
            EditText mEditText  = mHashMap.get(i);
           if(mEditText.getText().toString().length() == 0){
               mEditText.setFocusable(true);
               mEditText.setFocusableInTouchMode(true);
               mEditText.requestFocus();
               break;
           }
        }
	}
	public void onResume() {
		super.onResume();
		// Forwards the resume to MobclickAgent. It must stay paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Sends a fresh code for the phone with type "register". It returns "success" only when the
	 * reply is JSON that carries a codeId.
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
	    MyHTTPHelper httpHelper = new MyHTTPHelper();
	    protected void onPreExecute() {
	        if( isCancelled()){
	        }
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        // Only "success" produces the toast saying the code was resent; an empty result shows
	        // nothing.
	        if(result.contains("success")){
	            tu.showMytoastCenter(getApplicationContext(), "验证码已重新发至您的手机");
	        }
	    }
        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            String resultString = "";
            // Runs off the UI thread. A reply that is not JSON, or that has no codeId, makes the
            // JSON calls throw. The catch block leaves the result empty, and codeid keeps its
            // previous value.
            String phonecoderesult = httpHelper.createHttp(phonesendcodeUrl, params[0], mContext);
            try {
                JSONObject phonecoderesultObject = new JSONObject(phonecoderesult);
                if(phonecoderesultObject.get("codeId") != null){
                    codeid = (String) phonecoderesultObject.get("codeId");
                    resultString = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultString;
        }
    }
	/**
	 * Registers the account and, on success, logs in and saves the user. It returns "20006",
	 * "20007", "success" or an empty string.
	 */
	class MyReAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
	    MyHTTPHelper httpHelper = new MyHTTPHelper();
	    protected void onPreExecute() {
	        if( isCancelled()){
	        }
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        // 20006 shows the wrong-code toast and 20007 shows the expired-code toast; any other
	        // result, including an empty one, shows nothing and keeps this screen open.
	        if(result.contains("20006")){
	            tu.showMytoastCenter(getApplicationContext(), "验证码输入错误，请重新输入");
	        }
	        if(result.contains("20007")){
	            tu.showMytoastCenter(getApplicationContext(), "验证码已过期，请重新获取");
	        }
	        // On success it closes this screen and then closes the registration and login
	        // activities through their static instance fields, so both must still be set.
	        if(result.contains("success")){
	            finish();
	            RegistActivity.instance.finish();
	            LoginActivity.instance.finish();
	            overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	        }
	    }
        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            String resultString = "";
            String registresult = httpHelper.createHttp(registUrl, params[0], mContext);
            JSONObject registJsonObj;
            try {
                registJsonObj = new JSONObject(registresult);
                // A reply with error_code only sets a result for 20006 or 20007; any other code
                // leaves it empty.
                if(registJsonObj.has("error_code")){
                    Integer error_code  = (Integer) registJsonObj.get("error_code");
                    if(error_code.intValue() == 20006){
                        resultString = error_code.toString();
                    }
                    if(error_code.intValue() == 20007){
                        resultString = error_code.toString();
                    }
                }else{
                    // With no error_code, the reply must contain an integer uid, or the cast or
                    // lookup throws and the attempt ends with an empty result.
                    Integer uid = (Integer) registJsonObj.get("uid");
                    

                    // Logs straight in with the same phone as username and the password, using the
                    // password grant and this app's client credentials. The order in which the
                    // pairs are added is the order they are sent.
                    List<NameValuePair> loginValues = new ArrayList<NameValuePair>();
                    NameValuePair phone1  = new BasicNameValuePair("username",phone);
                    NameValuePair password1  = new BasicNameValuePair("password",password);
                    NameValuePair client_id1  = new BasicNameValuePair("client_id",client_id);
                    NameValuePair client_secret1  = new BasicNameValuePair("client_secret",client_secret);
                    NameValuePair grant_type1  = new BasicNameValuePair("grant_type",grant_type);
                    loginValues.add(grant_type1);
                    loginValues.add(client_secret1);
                    loginValues.add(client_id1);
                    loginValues.add(password1);
                    loginValues.add(phone1);
                    String loginResult = httpHelper.createHttp(loginUrl,loginValues,mContext);
                    JSONObject loginResultJson = new JSONObject(loginResult);
                    // A login reply without access_token throws here, so no user row is written.
                    String access_token  = (String) loginResultJson.get("access_token");
                    
                    DataBaseUtil db  = new DataBaseUtil(getApplicationContext());
                    // Called before the new row is inserted. The new row is marked logged in
                    // (islogin 1) and carries the token, the phone as nickname and the uid from
                    // registration.
                    db.updateAllUserStatus();
                    UserInfo userinfo  = new UserInfo();
                    userinfo.setCadding_token(access_token);
                    userinfo.setCnickname(phone);
                    userinfo.setIslogin(1);
                    userinfo.setIadding_id(uid);
                    db.addUserInfochr(userinfo);
                    // Starts pregnancy sync with the stored user and only then reports success.
                    new SyncUtils(getApplicationContext()).syncPregnancy();
                    resultString = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }  
            return resultString;
        }
    }
	class TimeCount extends CountDownTimer{

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//总共多少时间 时间间隔 
        }

        @Override
        public void onFinish() {//计时完毕
            // When the countdown ends, resending is enabled again and the label is restored.
            resend.setClickable(true);
            resend.setText("重新发送");
            
        }

        @Override
        public void onTick(long millisUntilFinished) {
            resend.setClickable(false);
            // Shows whole seconds left, rounded down; 45300 ms left displays "45秒".
            resend.setText(millisUntilFinished / 1000 +"秒");
            
        }

    }
	

}
