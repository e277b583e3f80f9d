/*
 * Handles the four-digit verification code step of a password reset. It reads phone and codeId
 * from the launching intent and starts a 90-second countdown that keeps the resend label disabled.
 * The code comes from four EditTexts whose watchers trim each box to one character and move focus
 * to the first empty box. Resend posts phone and type through MyAsyncTask to the send-code
 * endpoint and replaces codeid with any new codeId. OK posts codeId, code and phone through
 * MyReAsyncTask to the verify endpoint, and on success opens SetNewPasswordActivity with phone,
 * code and codeid. The click handlers and both tasks share the code, codeid and phone fields.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSettingNewPassword extends Activity {
    private EditText num1;
    private EditText num2;
    private EditText num3;
    private EditText num4;
    private ImageButton back;
    private TextView resend;
    private RelativeLayout OK;
    /**
     * Assigned to the current instance in onCreate and not cleared anywhere in this class.
     */
    public static LoginSettingNewPassword instence;
    private Bundle bundle;
    /**
     * Countdown that gates the resend label; it is started in onCreate, restarted on resend, and
     * cancelled in onDestroy.
     */
    private TimeCount time;
    /** 重新请求的验证码的url */
    private static final String phonesendcodeUrl = "https://api.service.example/account/phone_send_code";
    /** 校验验证码的url */
    private static final String phoneVerify_codeUrl = "https://api.service.example/account/phone_verify_code";
    /** 用户在找回密码 type=findPassword */
    private static final String type = "findPassword";
    /** 上个界面传过来的电话号码 */
    private String phone;
    /** 上个界面传过来的codeId */
    private String codeid;
    /**
     * Resend task, replaced on every resend click.
     */
    private MyAsyncTask myAsyncTask;
    /**
     * Verify task, replaced on every OK click with a full code.
     */
    private MyReAsyncTask myReAsyncTask;
    /** 用户输入的验证码 */
    private String code;
    /**
     * Each box's text just before its latest change, captured in beforeTextChanged. onTextChanged
     * uses it to find and drop the old character.
     */
    private String num1Text;
    private String num2Text;
    private String num3Text;
    private String num4Text;
    private Context mContext;

    ToastUtils tu = new ToastUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.translate_to_left,
                R.anim.translate_to_left_hide);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settingnewpassword);
        instence = this;
        mContext = getApplicationContext();
        // 90000 ms in 1000 ms steps. Each tick shows whole remaining seconds through integer
        // division, so 45500 ms left displays 45.
        time = new TimeCount(90000, 1000);
        if (!UiConfig.isUseTwoPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Starting before initViews binds resend is workable because CountDownTimer delivers its
        // first onTick through a Handler message, which is processed after onCreate returns.
        time.start();
        initViews();
        // Precondition: the launching intent must carry phone and codeId extras, as
        // LoginForgetPasswordActivity supplies them.
        initBundle();
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.translate_to_right,
                        R.anim.translate_to_right_hide);
            }
        });

        resend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // onTick keeps resend unclickable while counting, so this normally runs after
                // onFinish. Starting again restarts the full 90 seconds.
                time.start();
                List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
                // phone already carries the +86 prefix from the previous screen, so no prefix is
                // added here.
                NameValuePair phoneValue = new BasicNameValuePair("phone",
                        phone);
                NameValuePair typeValue = new BasicNameValuePair("type", type);
                phoneCodeValues.add(phoneValue);
                phoneCodeValues.add(typeValue);

                // Same cancel-and-replace pattern as the verify task below, because an AsyncTask
                // runs only once.
                if (myAsyncTask != null
                        && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    myAsyncTask.cancel(true);
                    myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(phoneCodeValues);
                } else {
                    myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(phoneCodeValues);
                }

            }
        });

        OK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // findCode toasts on an empty box but still returns the joined text. For boxes
                // "1", "", "3", "4" it returns "134", so this check fails and a second toast is
                // shown.
                code = findCode();
                // The watchers keep each box at no more than one character, so a length of 4 means
                // all four boxes are filled.
                if (code.length() != 4) {
                    tu.showMytoastCenter(getApplicationContext(), "请输入完整验证码");
                } else {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    NameValuePair PhoneValues = new BasicNameValuePair("phone",
                            phone);
                    NameValuePair codeValues = new BasicNameValuePair("code",
                            code);
                    NameValuePair codeidValues = new BasicNameValuePair(
                            "codeId", codeid);
                    nameValuePairs.add(codeidValues);
                    nameValuePairs.add(codeValues);
                    nameValuePairs.add(PhoneValues);
                    if (myReAsyncTask != null
                            && myReAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        myReAsyncTask.cancel(true);
                        myReAsyncTask = new MyReAsyncTask();
                        myReAsyncTask.execute(nameValuePairs);
                    } else {
                        myReAsyncTask = new MyReAsyncTask();
                        myReAsyncTask.execute(nameValuePairs);
                    }
                }
            }
        });

        // All four focus listeners swap the box background so the focused box looks different from
        // the rest.
        num1.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    num1.setBackgroundResource(R.drawable.settingnewpasswordinput);
                } else {
                    num1.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        num2.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    num2.setBackgroundResource(R.drawable.settingnewpasswordinput);
                } else {
                    num2.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        num3.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    num3.setBackgroundResource(R.drawable.settingnewpasswordinput);
                } else {
                    num3.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        num4.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    num4.setBackgroundResource(R.drawable.settingnewpasswordinput);
                } else {
                    num4.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
                }
            }
        });
        // The four watchers are identical apart from their box and saved-text field; this one is
        // traced as the example.
        num1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // 多于一位时去掉原有字符，只保留新输入的字符
                String mCS = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if (mCS.length() > 1) {
                    String mNum1Text = num1Text;
                    // The previous text is located and its character deleted, keeping the new one.
                    // For example, the box held "3" and the user types 7 after it, giving "37";
                    // indexOf("3") is 0, deleting index 0 leaves "7". If the old text was empty,
                    // indexOf returns 0, so the first character goes. Math.max turns a not-found
                    // -1 into 0.
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum1Text)));
                    // setText fires the watcher again with a one-character text, so the length
                    // check stops any further deletion.
                    num1.setText(sb.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    num1Text = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the trimming setText, so focus moves on once
                // a box is filled.
                NextFouces();
            }
        });
        num2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String mCS = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if (mCS.length() > 1) {
                    String mNum2Text = num2Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum2Text)));
                    num2.setText(sb.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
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
                String mCS = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if (mCS.length() > 1) {
                    String mNum3Text = num3Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum3Text)));
                    num3.setText(sb.toString());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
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
                String mCS = s.toString();
                StringBuffer sb = new StringBuffer(mCS);
                if (mCS.length() > 1) {
                    String mNum4Text = num4Text;
                    sb.deleteCharAt(Math.max(0, mCS.indexOf(mNum4Text)));
                    num4.setText(sb.toString());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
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
     * Must run before any listener setup in onCreate, since every handler dereferences these
     * fields.
     */
    private void initViews() {
        num1 = (EditText) findViewById(R.id.settingnewpassword_center2_rl1_tv);
        num2 = (EditText) findViewById(R.id.settingnewpassword_center2_rl2_tv);
        num3 = (EditText) findViewById(R.id.settingnewpassword_center2_rl3_tv);
        num4 = (EditText) findViewById(R.id.settingnewpassword_center2_rl4_tv);
        back = (ImageButton) findViewById(R.id.settingnewpassword_top_ib);
        resend = (TextView) findViewById(R.id.settingnewpassword_center_rl_rl_tv);
        OK = (RelativeLayout) findViewById(R.id.settingforgetpassword_center_l3_rl);
    }

    private void initBundle() {
        bundle = getIntent().getExtras();
        phone = (String) bundle.get("phone");
        codeid = (String) bundle.get("codeId");
    }

    /**
     * Joins the four boxes in order. It only warns on an empty box and leaves rejection to the
     * caller's length check.
     */
    protected String findCode() {
        String number1 = num1.getText().toString();
        String number2 = num2.getText().toString();
        String number3 = num3.getText().toString();
        String number4 = num4.getText().toString();
        if ("" == number1 || "" == number2 || "" == number3 || "" == number4
                || number2.length() == 0 || number4.length() == 0
                || number1.length() == 0 || number3.length() == 0) {
            tu.showMytoastCenter(this, "请完整输入四位验证码");
        }
        return number1 + number2 + number3 + number4;

    }

    /**
     * While running, each tick disables resend and shows the seconds left. At finish, resend is
     * re-enabled and its label restored.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            resend.setClickable(true);
            resend.setText("重新发送");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            resend.setClickable(false);
            resend.setText(millisUntilFinished / 1000 + "秒");
        }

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
    protected void onDestroy() {
        // Cancels the countdown so ticks stop updating resend after this activity is destroyed.
        time.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.translate_to_right,
                R.anim.translate_to_right_hide);

    }

    /**
     * Resend request. It yields "success" when a codeId is present and "fail" when error_code is
     * present; error_code is checked second, so it wins if both appear. It also yields "fail" on
     * any exception and "" when neither key is present.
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
            if (result.contains("fail")) {
                tu.showMytoastCenter(getApplicationContext(), "重新发送验证码失败");
            } else if (result.contains("success")) {
                tu.showMytoastCenter(getApplicationContext(), "验证码已重新发至您的手机");
            }

        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            String resultString = "";
            String phonecoderesult = httphelper.createHttp(phonesendcodeUrl,
                    params[0], mContext);
            JSONObject phonecoderesultObject;
            try {
                phonecoderesultObject = new JSONObject(phonecoderesult);
                if (phonecoderesultObject.has("codeId")) {
                    // Replaces the codeid from the previous screen, so a later verify and the next
                    // screen use the newest one.
                    codeid = (String) phonecoderesultObject
                            .get("codeId");
                    resultString = "success";
                }
                if (phonecoderesultObject.has("error_code")) {
                    resultString = "fail";
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultString = "fail";
            }
            return resultString;
        }

    }

    /**
     * Verify request. It yields "error" when the response has error_code and "success" otherwise.
     * A parse failure leaves "", which shows nothing.
     */
    class MyReAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {

        MyHTTPHelper httphelper = new MyHTTPHelper();

        @Override
        protected void onPreExecute() {
            if (isCancelled())
                return;
        }

        @Override
        protected void onPostExecute(String result) {
            // This task reports failure as "error", not "fail" as the resend task does, so these
            // strings must stay paired with doInBackground below.
            if (result.contains("error")) {
                tu.showMytoastCenter(getApplicationContext(), "验证码填写错误，请重新填写");
            } else if (result.contains("success")) {
                Intent intent = new Intent(LoginSettingNewPassword.this,
                        SetNewPasswordActivity.class);
                // code holds the value from the latest OK click, and codeid may have been replaced
                // by a resend.
                intent.putExtra("phone", phone);
                intent.putExtra("code", code);
                intent.putExtra("codeId", codeid);
                startActivity(intent);
            }

        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            String resultString = "";
            String result = httphelper.createHttp(phoneVerify_codeUrl,
                    params[0], mContext);
            JSONObject resultJson;
            try {
                resultJson = new JSONObject(result);
                if (resultJson.has("error_code")) {
                    resultString = "error";

                } else {
                    resultString = "success";

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultString;
        }

    }

    /** 将焦点移到第一个为空的输入框 */
    private void NextFouces() {

        // Boxes are checked in order 1 to 4. If boxes 1 and 2 are filled and 3 is empty, num3
        // takes focus even while the user is editing num4. When all four are filled, focus does
        // not change.
        HashMap<Integer, EditText> mHashMap = new HashMap<Integer, EditText>();
        mHashMap.put(1, num1);
        mHashMap.put(2, num2);
        mHashMap.put(3, num3);
        mHashMap.put(4, num4);

        for (int i = 1; i < 5; i++) {
            EditText mEditText = mHashMap.get(i);
            String str = mEditText.getText().toString();
            if (str.length() == 0) {
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.requestFocus();
                break;
            }
        }
    }

}
