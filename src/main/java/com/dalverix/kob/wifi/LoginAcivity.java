/*
 * Signs a user in. The phone and password fields are prefilled from the launching intent when it
 * carries them, and go to the SDK's userLoginApi. The base activity's loginSuccess or loginFail
 * callbacks carry the answer. Success finishes the SDK's login setup and replaces this screen with
 * MainActivity, and the register link replaces it with RegisterActivity. FINISH_VIEW_MODE is set
 * just before each forward move and picks the slide animation in onPause.
 */
package com.dalverix.kob.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.kob.smartlock.config.Constants;

/**
 * 用户登录界面; the phone and password may come from RegisterActivity as the extras "userId" and
 * "userPassword".
 */
public class LoginAcivity extends JYYLUserModuleBaseActivity {
    /**
     * 0 leaves the default transition in onPause. It becomes Constants.FORWARD_MODE right before
     * this screen is left.
     */
    private int FINISH_VIEW_MODE = 0;
    private EditText PhoneText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActivityCollector.addActivity(this);
        PhoneText = (EditText) findViewById(R.id.usernumberedittext);
        passwordText = (EditText) findViewById(R.id.userpassedittext);
        // Each extra is read only when present, so a plain launch leaves both fields empty.
        if (getIntent().getStringExtra("userId") != null) {
            PhoneText.setText(getIntent().getStringExtra("userId"));
        }
        if (getIntent().getStringExtra("userPassword") != null) {
            passwordText.setText(getIntent().getStringExtra("userPassword"));
        }
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is not trimmed, so a single space counts as input and passes this
                // check.
                if (PhoneText.getText().toString().equals("") || passwordText.getText().toString().equals("")) {
                    Toast.makeText(LoginAcivity.this, "请输入手机号码和密码", Toast.LENGTH_SHORT).show();
                } else {
                    // This call does not return the outcome; it comes back later through
                    // loginSuccess or loginFail.
                    JalnoRixSDK.sharedInstance().userLoginApi(PhoneText.getText().toString(), passwordText.getText().toString());
                }
            }
        });
        TextView registerText = (TextView) findViewById(R.id.register_textview);
        registerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FINISH_VIEW_MODE = Constants.FORWARD_MODE;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
                // finish drops this screen from the back stack, so Back from RegisterActivity does
                // not land here.
                finish();
            }
        });
    }

    @Override
    protected void loginSuccess() {
        // Runs before MainActivity starts, because MainActivity's onCreate at once registers
        // listeners and refreshes devices and messages.
        JalnoRixSDK.sharedInstance().LoginCompleteInit();
        FINISH_VIEW_MODE = Constants.FORWARD_MODE;
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void loginFail(int Error_code, String Error_msg) {
        // The screen stays open with the typed values for another try, and Error_code is not
        // shown.
        Toast.makeText(LoginAcivity.this, "登录失败:" + Error_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        // The mode is read at pause time, so it must already be set when finish or startActivity
        // runs.
        if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
