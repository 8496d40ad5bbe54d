/*
 * Collects a region code, phone number, password and SMS code, then asks the SDK singleton first
 * to send a registration SMS code and then to register the user. Results come back through the
 * base activity's success and failure hooks overridden below. A 60-second TimeCount locks the
 * get-code button after each code request; it is cancelled when a code request fails or the
 * activity is destroyed. On success or on a back press the screen opens LoginAcivity and finishes,
 * and FINISH_VIEW_MODE decides which transition onPause applies.
 */
package com.dalverix.kob.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.kob.smartlock.config.Constants;

/**
 * Android 原生用户注册接口示例
 */
public class RegisterActivity extends JYYLUserModuleBaseActivity {

    private Button Sumbit_RegitserButton, Getcode_Button;
    /**
     * Chooses the onPause transition; back and a successful registration set it to
     * Constants.BACK_MODE, and a value matching neither BACK_MODE nor FORWARD_MODE keeps the
     * default animation.
     */
    private int FINISH_VIEW_MODE = 0;
    private Button Back_button;
    private EditText regionText, PhoneText, passwordText, smsCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature has to be requested before setContentView runs, or Android
        // throws; the title layout itself can only be applied afterwards, which is why
        // setFeatureInt follows below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Added to ActivityCollector here and removed in onDestroy, so each instance is tracked
        // for its whole lifetime.
        ActivityCollector.addActivity(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_style1);
        Sumbit_RegitserButton = (Button) findViewById(R.id.sumbit_register_button);
        ((TextView) findViewById(R.id.title_textview)).setText("用户注册");
        Back_button = (Button) findViewById(R.id.back_button);

        regionText = (EditText) findViewById(R.id.telnumberareatextview);
        PhoneText = (EditText) findViewById(R.id.usernumberedittext);
        passwordText = (EditText) findViewById(R.id.userpassedittext);
        smsCodeText = (EditText) findViewById(R.id.uservrcodeedittext);

        Back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting BACK_MODE before finish makes onPause play the right-side slide
                // animation for the return to login.
                FINISH_VIEW_MODE = Constants.BACK_MODE;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginAcivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Created before the get-code listener can use it: 60000 ms in total, ticking every 1000
        // ms. onDestroy cancels it, so it relies on onCreate having run.
        time = new TimeCount(60000, 1000);
        Getcode_Button = (Button) findViewById(R.id.getcode_button);
        Getcode_Button.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only the phone number is checked here; the region text is sent as typed,
                        // even when empty.
                        if (PhoneText.getText().toString() == null
                                || PhoneText.getText().toString().equals("")) {
                            Toast.makeText(RegisterActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                        } else {
                            JalnoRixSDK.sharedInstance().getSMScodeforRegister(regionText.getText().toString(), PhoneText.getText().toString());
                            // Starting the countdown locks the button at once through onTick; a
                            // later getregisterMsMCodeFail cancels it and re-enables the button.
                            time.start();                     //计时器开启
                        }
                    }
                });
        Sumbit_RegitserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Phone, password and SMS code must all be non-empty; the region is not passed to
                // userRegisterApi.
                if (PhoneText.getText().toString() == null
                        || PhoneText.getText().toString().equals("")
                        || passwordText.getText().toString() == null
                        || passwordText.getText().toString().equals("")
                        || smsCodeText.getText().toString() == null
                        || smsCodeText.getText().toString().equals("")

                        ) {
                    Toast.makeText(RegisterActivity.this, "请输入完整的注册信息", Toast.LENGTH_SHORT).show();

                } else {
                    JalnoRixSDK.sharedInstance().userRegisterApi(PhoneText.getText().toString(),
                            passwordText.getText().toString(), smsCodeText.getText().toString());
                }
            }

        });
    }

    @Override
    protected void registerUserSuccess() {
        Toast.makeText(RegisterActivity.this, "用户注册成功", Toast.LENGTH_SHORT).show();
        FINISH_VIEW_MODE = Constants.BACK_MODE;
        Intent intent = new Intent();
        // The phone number and password travel as the extras userId and userPassword, so the login
        // screen can read them.
        intent.putExtra("userId",PhoneText.getText().toString());//传递手机号
        intent.putExtra("userPassword",passwordText.getText().toString());//传递密码
        intent.setClass(getApplicationContext(), LoginAcivity.class);
        startActivity(intent);


        finish();
    }

    @Override
    protected void registerUserFail(int Error_code, String Error_msg) {
        Toast.makeText(RegisterActivity.this, "用户注册失败" + Error_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void getregisterMsMCodeSuccess() {
        Toast.makeText(RegisterActivity.this, "获取验证码成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void getregisterMsMCodeFail(int Error_code, String Error_msg) {
        // Undoing the lock that TimeCount applied lets the user request again at once instead of
        // waiting out the 60 seconds.
        Getcode_Button.setText("获取验证码");
        Getcode_Button.setClickable(true);
        time.cancel();
        // Each of the three listed error codes gets its own message; any other code falls through
        // to the generic retry message.
        if (Error_code == 20001) {
            Toast.makeText(RegisterActivity.this, "请检查手机网络是否畅通", Toast.LENGTH_SHORT).show();
        } else if (Error_code == 10005) {
            Toast.makeText(RegisterActivity.this, "您的手机码还未注册账号", Toast.LENGTH_SHORT).show();
        } else if (Error_code == 10004) {
            Toast.makeText(RegisterActivity.this, "您输入的手机号码有误", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(RegisterActivity.this, "获取验证码异常,您可以重试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // Runs as this activity leaves the foreground, so the mode set just before finish decides
        // which animation pair replaces the default one.
        if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        super.onPause();
    }


    /*获取验证码相关*/
    TimeCount time;

    @Override
    protected void onDestroy() {
        time.cancel();
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);  //参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {                     //计时完毕时触发
            Getcode_Button.setText("获取验证码");
            Getcode_Button.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {  //计时过程显示
            Getcode_Button.setClickable(false);
            // Called right after start and then about once a second. The remainder is truncated to
            // whole seconds, so 45300 ms left shows 重新获取(45s). Clickability is set to false again
            // on every tick.
            Getcode_Button.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
        }
    }

}
