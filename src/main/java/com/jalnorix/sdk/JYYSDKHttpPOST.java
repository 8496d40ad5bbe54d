package com.jalnorix.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * TODO(cloud issue): the lock cloud's client and its SQLite store.
 */
public class JYYSDKHttpPOST {
	private Context mContext;
	private JYYUserListener userListener;

	public interface CallbackListener {
		void onSuccess(String result);

		void onFail(int code, String msg);
	}

	public JYYSDKHttpPOST(Context context) {
		mContext = context;
	}

	public boolean setJYYUserListenerCallback(JYYUserListener listener) {
		userListener = listener;
		return true;
	}

	public void userLoginApi(String username, String password) {}

	public void userRegisterApi(String username, String password, String smscode) {}

	public void getSMScodeforRegister(String region, String phone) {}

	public void getSMScodeforReset(String region, String phone) {}

	public void resetUserPasswordApi(String username, String password, String smscode) {}

	public void refrashuserDeviceApi() {}

	public void UpLoadAllDeviceApi(String upLoadAction, CallbackListener apilistener) {}

	public void updateuserDeviceApi(String action, JSONArray deviceinfo) {}

	public void BondupdateuserDeviceApi(String action, JSONArray deviceinfo) {}

	public List<JYYLALLDevice> getSQLUserDeviceList() { return new ArrayList<JYYLALLDevice>(); }

	public void refrashuserShareApi() {}

	public List<JYYLUserShare> getUserShareList(String toUserId) { return new ArrayList<JYYLUserShare>(); }

	public ArrayList<HashMap<String, String>> getUserShareCatalog() { return new ArrayList<HashMap<String, String>>(); }

	public void pushApi(String pushType, String json) {}

	public void matchContactsApi(List<MatchContacts> contacts) {}

	public void hanoverMgApi(String touser, JSONArray devices) {}

	public void refrashmessageApi() {}

	public List<JYYLUserMessage> getSQLMessageList(String msgType) { return new ArrayList<JYYLUserMessage>(); }

	public int getUnReadMessage(String msgType) { return 0; }

	public void updateSQLMessageFlag(String msgType, int flag) {}

	public List<JYYLDeviceUser> JYYLSDK_ACCESSAppliction_GetDeviceUser(String deviceId, String userType) { return new ArrayList<JYYLDeviceUser>(); }

	public void JYYLSDK_ACCESSAppliction_UpdateDeviceUser(int action, JYYLDeviceUser deviceUser) {}
}
