package com.jalnorix.sdk;

import java.util.List;

/**
 * Answers of the lock cloud, on the main thread. code 20001: no network; other codes and msg come
 * from the cloud. Each method does nothing unless overridden.
 */
public interface JYYUserListener {

	default void onLoginSuccess(String userId) {}

	default void onLoginFail(int code, String msg) {}

	default void onRegisterUserSuccess() {}

	default void onRegisterUserFail(int code, String msg) {}

	default void onGetRegisterSMScodeSuccess() {}

	default void onGetRegisterSMScodeFail(int code, String msg) {}

	default void onGetResetSMScodeSuccess() {}

	default void onGetResetSMScodeFail(int code, String msg) {}

	default void onResetPasswordSuccess() {}

	default void onResetPasswordFail(int code, String msg) {}

	default void onRefrashDeviceSuccess(List<JYYLALLDevice> devices) {}

	default void onRefrashDeviceFail(int code, String msg) {}

	/** action: "insert", "update", "delete", as sent; "userupdate"/"userdelete" for an access controller's users. */
	default void onUpdateDeviceSuccess(String action) {}

	default void onUpdateDeviceFail(int code, String msg) {}

	default void onRefrashShareSuccess() {}

	default void onRefrashShareFail(int code, String msg) {}

	/** pushType: "PUSHKEY", "PUSHBLACKLIST", "PUSHWHITELIST", "CLEARSHARELIST". */
	default void onPushSuccess(String pushType) {}

	default void onPushFail(int code, String msg) {}

	default void onRefrashMessageSuccess() {}

	default void onRefrashMessageFail(int code, String msg) {}

	default void onMatchContactsSuccess(List<MatchContacts> contacts) {}

	default void onMatchContactsFail(int code, String msg) {}

	default void onHandOverSuccess() {}

	default void onHandOverFail(int code, String msg) {}
}
