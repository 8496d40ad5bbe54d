/*
 * Base activity for the account screens: it sets itself as the SDK's user listener in onCreate and
 * again in onResume. Each JYYUserListener callback calls the matching empty protected hook, which
 * subclasses override. The failure hooks get the cloud's error code and message unchanged.
 */
package com.jalnorix.sdk.activty;

import android.app.Activity;
import android.os.Bundle;

import com.jalnorix.sdk.JYYUserListener;
import com.jalnorix.sdk.JalnoRixSDK;

/**
 * Base of the account screens: while it is in front it is the SDK's JYYUserListener and hands the
 * cloud's answers to the hooks below.
 */
public class JYYLUserModuleBaseActivity extends Activity implements JYYUserListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JalnoRixSDK.sharedInstance().setJYYUserListenerCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JalnoRixSDK.sharedInstance().setJYYUserListenerCallback(this);
	}

	protected void loginSuccess() {
	}

	protected void loginFail(int Error_code, String Error_msg) {
	}

	protected void registerUserSuccess() {
	}

	protected void registerUserFail(int Error_code, String Error_msg) {
	}

	protected void getregisterMsMCodeSuccess() {
	}

	protected void getregisterMsMCodeFail(int Error_code, String Error_msg) {
	}

	/**
	 * The user id from the cloud is dropped, so subclasses learn only that the login succeeded.
	 */
	@Override
	public void onLoginSuccess(String userId) {
		loginSuccess();
	}

	@Override
	public void onLoginFail(int code, String msg) {
		loginFail(code, msg);
	}

	@Override
	public void onRegisterUserSuccess() {
		registerUserSuccess();
	}

	@Override
	public void onRegisterUserFail(int code, String msg) {
		registerUserFail(code, msg);
	}

	@Override
	public void onGetRegisterSMScodeSuccess() {
		getregisterMsMCodeSuccess();
	}

	@Override
	public void onGetRegisterSMScodeFail(int code, String msg) {
		getregisterMsMCodeFail(code, msg);
	}
}
