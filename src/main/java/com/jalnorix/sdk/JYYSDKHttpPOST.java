/*
 * Talks to the lock cloud with JSON over HTTP POST and mirrors its answers in a local SQLite store
 * that the app then reads synchronously. Each API method builds a body, mostly starting from
 * userBody so it carries the saved uid and token, and hands it to post, which does the network
 * work on a new thread and runs the success or failure handler on the main looper. Success
 * handlers write through db(), which lazily builds one SQLiteOpenHelper, and each reader or writer
 * closes that helper when done. userLoginApi has to succeed first, because it saves the uid and
 * token that later bodies read from preferences.
 */
package com.jalnorix.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.jalnorix.bluetooth.JYBLEDevice;
import com.jalnorix.sdk.config.LogDG;
import com.jalnorix.sdk.config.SDKConstants;
import com.jalnorix.sdk.service.KBBLECoreService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lock cloud's client and its SQLite store.
 * Every call posts a JSON object to its SDKConstants URL off the main thread; the cloud answers
 * {"code":0,"msg":"...","data":...} (code 0 success, other codes and msg from the cloud). Calls made
 * for a logged-in user carry "uid" and "token". Answers are stored, then handed to the one
 * JYYUserListener on the main thread; a failed connection is code 20001.
 * Devices are objects with the keys name, id, type, permission, net, piroed ("start-end"), state,
 * mac, and for access controllers users (deviceId, userId, userType, userNumber, userName, status).
 */
public class JYYSDKHttpPOST {
	private static final String TAG = "JYYSDKHttpPOST";
	/**
	 * post reports this code whenever connecting, reading or parsing the answer throws, so a
	 * malformed JSON answer also arrives as 20001.
	 */
	private static final int NO_NETWORK = 20001;
	/** Static: M2MClient keeps its own instance, and its answers go to the same screen. */
	private static JYYUserListener userListener;
	private Context mContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SQLiteOpenHelper store;

	public interface CallbackListener {
		void onSuccess(String result);

		void onFail(int code, String msg);
	}

	private interface Success {
		void run(Object data) throws JSONException;
	}

	private interface Failure {
		void run(int code, String msg);
	}

	public JYYSDKHttpPOST(Context context) {
		mContext = context;
	}

	/**
	 * Always returns true; because the field is static, the new listener replaces the one seen by
	 * every instance.
	 */
	public boolean setJYYUserListenerCallback(JYYUserListener listener) {
		userListener = listener;
		return true;
	}

	/**
	 * Falls back to an empty listener whose default methods ignore every event, so handlers never
	 * call through null.
	 */
	private static JYYUserListener listener() {
		return userListener != null ? userListener : new JYYUserListener() {};
	}

	/** Posts body to url in a new thread; ok or fail runs on the main thread. */
	private void post(final String url, final JSONObject body, final Success ok, final Failure fail) {
		// One new thread per call with no queue, so answers of several calls can arrive in any
		// order.
		new Thread(() -> {
			JSONObject answer = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// Connect timeout 5 s and read timeout 10 s; either one throwing ends as
				// NO_NETWORK.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try (InputStream in = conn.getInputStream()) {
					byte[] buf = new byte[4096];
					// Reads until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
				}
				answer = new JSONObject(text.toString("UTF-8"));
			} catch (Exception e) {
				LogDG.e(TAG, url + ": " + e);
			}
			// A final copy is needed because the lambda below cannot capture answer, which is
			// assigned more than once.
			final JSONObject result = answer;
			// Handlers run on the main thread, so the SQLite work in the success handlers runs
			// there too.
			mainHandler.post(() -> {
				if (result == null) {
					fail.run(NO_NETWORK, "network unavailable");
				} else if (result.optInt("code", -1) != 0) {
					fail.run(result.optInt("code", -1), result.optString("msg"));
				} else {
					try {
						// "data" is passed as opt returns it; a JSONException from a handler, such
						// as getString on a missing key, becomes failure code -1.
						ok.run(result.opt("data"));
					} catch (JSONException e) {
						fail.run(-1, "bad answer: " + e.getMessage());
					}
				}
			});
		}).start();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(SDKConstants.JYYLSDKSHAREPERFS, Context.MODE_PRIVATE);
	}

	/** The body of a call made for the logged-in user. */
	private JSONObject userBody() {
		JSONObject body = new JSONObject();
		try {
			// Before login both values fall back to empty strings, and the call is still posted.
			body.put("uid", prefs().getString(SDKConstants.JYYLSDKUSERID, ""));
			body.put("token", prefs().getString(SDKConstants.JYYLSDKACCESSTOKEN, ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * org.json's put with a null value removes the key, so login sends no "code" and the SMS
	 * bodies send only "phone" and "region".
	 */
	private static JSONObject account(String phone, String password, String smscode) {
		JSONObject body = new JSONObject();
		try {
			body.put("phone", phone);
			body.put("password", password);
			body.put("code", smscode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	public void userLoginApi(String username, String password) {
		post(SDKConstants.userLogin_url, account(username, password, null), data -> {
			JSONObject user = (JSONObject) data;
			// commit writes synchronously, so calls made from onLoginSuccess already read the new
			// uid and token.
			prefs().edit().putString(SDKConstants.JYYLSDKUSERID, user.getString("userId"))
					.putString(SDKConstants.JYYLSDKACCESSTOKEN, user.getString("token"))
					.putBoolean(SDKConstants.JYYLSDKUSERLOGINED, true).commit();
			listener().onLoginSuccess(user.getString("userId"));
		}, (code, msg) -> listener().onLoginFail(code, msg));
	}

	public void userRegisterApi(String username, String password, String smscode) {
		post(SDKConstants.userRigster_url, account(username, password, smscode),
				data -> listener().onRegisterUserSuccess(), (code, msg) -> listener().onRegisterUserFail(code, msg));
	}

	public void getSMScodeforRegister(String region, String phone) {
		post(SDKConstants.getsmscode_url, smsBody(region, phone),
				data -> listener().onGetRegisterSMScodeSuccess(), (code, msg) -> listener().onGetRegisterSMScodeFail(code, msg));
	}

	public void getSMScodeforReset(String region, String phone) {
		post(SDKConstants.getfeedsmscode_url, smsBody(region, phone),
				data -> listener().onGetResetSMScodeSuccess(), (code, msg) -> listener().onGetResetSMScodeFail(code, msg));
	}

	private static JSONObject smsBody(String region, String phone) {
		JSONObject body = account(phone, null, null);
		try {
			body.put("region", region);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	public void resetUserPasswordApi(String username, String password, String smscode) {
		post(SDKConstants.getback_user_url, account(username, password, smscode),
				data -> listener().onResetPasswordSuccess(), (code, msg) -> listener().onResetPasswordFail(code, msg));
	}

	/**
	 * Stores the user's locks and hands them to the Wi-Fi side and the BLE side by net type; the BLE
	 * side drops the locks that the list lacks.
	 */
	public void refrashuserDeviceApi() {
		post(SDKConstants.getudevice_url, userBody(), data -> {
			JSONArray devices = (JSONArray) data;
			// "upload" clears the device and deviceuser tables before inserting, so the store
			// becomes exactly this list.
			storeDevices("upload", devices);
			List<JYWifiDevice> wifiDevices = new ArrayList<JYWifiDevice>();
			// Reads back from the store rather than from the answer, so the start and end times
			// are already split out of "piroed".
			List<JYYLALLDevice> stored = getSQLUserDeviceList();
			// Starts with every key of the BLE preferences; each BLE device in the new list is
			// taken out below, so only locks the cloud no longer lists remain. Example: keys {A,
			// B} and a list holding BLE lock A leave {B}, which is then removed.
			Set<String> goneBLEDevices = new HashSet<String>(mContext.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE).getAll().keySet());
			for (JYYLALLDevice device : stored) {
				// Devices with any other net type go to neither side but are still in the list
				// passed to onRefrashDeviceSuccess.
				if (SDKConstants.WIFI_NET.equals(device.getNetType())) {
					JYWifiDevice wifiDevice = new JYWifiDevice();
					wifiDevice.setDeviceId(device.getDeviceId());
					wifiDevice.setDeviceType(device.getDeviceType());
					wifiDevice.setDevicename(device.getDeviceName());
					wifiDevice.setStatus(device.getStatus());
					wifiDevice.setUserpermisson(device.getPermission());
					wifiDevice.setStarttime(device.getStarttime());
					wifiDevice.setEndtime(device.getEndtime());
					wifiDevice.setnettype(device.getNetType());
					wifiDevices.add(wifiDevice);
				} else if (SDKConstants.BLE_NET.equals(device.getNetType())) {
					JYBLEDevice bleDevice = new JYBLEDevice();
					bleDevice.setdeviceId(device.getDeviceId());
					bleDevice.setdeviceType(device.getDeviceType());
					bleDevice.setdeviceMac(device.getDeviceMac());
					bleDevice.setdevicename(device.getDeviceName());
					bleDevice.setstatus(device.getStatus());
					bleDevice.setuserpermisson(device.getPermission());
					bleDevice.setstarttime(device.getStarttime());
					bleDevice.setendtime(device.getEndtime());
					bleDevice.setnettype(device.getNetType());
					KBBLECoreService.updateUserBLEDevice(mContext, bleDevice);
					goneBLEDevices.remove(device.getDeviceId());
				}
			}
			for (String deviceId : goneBLEDevices) {
				KBBLECoreService.removeBLEDevice(mContext, deviceId);
			}
			// Called even when the list is empty, so the Wi-Fi side also drops locks that are
			// gone.
			JalnoRixSDK.sharedInstance().getm2mclientInstants().onLoadWifiDeviceListtoStore(wifiDevices);
			listener().onRefrashDeviceSuccess(stored);
		}, (code, msg) -> listener().onRefrashDeviceFail(code, msg));
	}

	/** upLoadAction: the JSON array of all the user's devices; the cloud's list becomes this one. */
	public void UpLoadAllDeviceApi(String upLoadAction, CallbackListener apilistener) {
		try {
			// A parse error is reported at once on the caller's thread, and nothing is posted.
			final JSONArray devices = new JSONArray(upLoadAction);
			post(SDKConstants.updateudevice_url, deviceBody("upload", devices), data -> {
				// Stored only after the cloud accepts; String.valueOf gives "null" when the answer
				// has no data.
				storeDevices("upload", devices);
				apilistener.onSuccess(String.valueOf(data));
			}, apilistener::onFail);
		} catch (JSONException e) {
			apilistener.onFail(-1, e.getMessage());
		}
	}

	/** action: "insert" or "update" (kept by id), or "delete" (from the BLE side too). */
	public void updateuserDeviceApi(String action, JSONArray deviceinfo) {
		post(SDKConstants.updateudevice_url, deviceBody(action, deviceinfo), data -> {
			storeDevices(action, deviceinfo);
			// The "delete" test inside the loop condition makes this loop run only for deletions,
			// removing each id from the BLE side.
			for (int i = 0; "delete".equals(action) && i < deviceinfo.length(); i++) {
				KBBLECoreService.removeBLEDevice(mContext, deviceinfo.getJSONObject(i).getString("id"));
			}
			listener().onUpdateDeviceSuccess(action);
		}, (code, msg) -> listener().onUpdateDeviceFail(code, msg));
	}

	/** Saves a lock just bonded, as updateuserDeviceApi does. */
	public void BondupdateuserDeviceApi(String action, JSONArray deviceinfo) {
		updateuserDeviceApi(action, deviceinfo);
	}

	private JSONObject deviceBody(String action, JSONArray data) {
		JSONObject body = userBody();
		try {
			body.put("action", action);
			body.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	/** The store, opened for one use: each user closes it (close() of the SDK deletes the file). */
	private SQLiteDatabase db() {
		// getWritableDatabase reopens the database after a close, which lets every method close
		// store after each use.
		if (store == null) {
			store = new SQLiteOpenHelper(mContext, SDKConstants.SQLLITE_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// id is the primary key, so insertWithOnConflict with CONFLICT_REPLACE keeps
					// one row per device id.
					db.execSQL("CREATE TABLE device (id TEXT PRIMARY KEY, name TEXT, type TEXT, mac TEXT, permission TEXT, net TEXT, starttime TEXT, endtime TEXT, status TEXT)");
					// No key here, so refrashuserShareApi clears the table before inserting to
					// avoid duplicates.
					db.execSQL("CREATE TABLE share (touser TEXT, id TEXT, name TEXT, starttime TEXT, endtime TEXT)");
					// The primary key on id, together with CONFLICT_IGNORE in refrashmessageApi,
					// keeps the read flag of messages already stored.
					db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY, type TEXT, sender TEXT, time TEXT, content TEXT, url TEXT, status INTEGER)");
					// One row per device and user pair, so storing a user again replaces the old
					// row.
					db.execSQL("CREATE TABLE deviceuser (deviceId TEXT, userId TEXT, userType TEXT, userNumber TEXT, userName TEXT, status TEXT, PRIMARY KEY (deviceId, userId))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return store.getWritableDatabase();
	}

	/** "upload" replaces every stored device (and device user), "delete" removes, others keep by id. */
	private void storeDevices(String action, JSONArray devices) throws JSONException {
		SQLiteDatabase db = db();
		if ("upload".equals(action)) {
			// Device users are cleared together with devices, since the "users" arrays below bring
			// them back.
			db.delete("device", null, null);
			db.delete("deviceuser", null, null);
		}
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			if ("delete".equals(action)) {
				db.delete("device", "id=?", new String[] { device.getString("id") });
				continue;
			}
			// piroed is "start-end"; without the '-' there are no limits
			String piroed = device.optString("piroed", "-");
			int dash = piroed.indexOf('-');
			ContentValues values = new ContentValues();
			values.put("id", device.getString("id"));
			values.put("name", device.optString("name"));
			values.put("type", device.optString("type"));
			values.put("mac", device.optString("mac"));
			values.put("permission", device.optString("permission"));
			values.put("net", device.optString("net"));
			values.put("starttime", dash < 0 ? "" : piroed.substring(0, dash));
			values.put("endtime", dash < 0 ? "" : piroed.substring(dash + 1));
			// The cloud's "state" field is stored in the status column.
			values.put("status", device.optString("state"));
			db.insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			JSONArray users = device.optJSONArray("users");
			// "users" is present only for access controllers; when it is absent, optJSONArray
			// gives null and the loop is skipped.
			for (int j = 0; users != null && j < users.length(); j++) {
				storeDeviceUser(db, users.getJSONObject(j));
			}
		}
		// Closing the helper makes the db above unusable, so the next caller must go through db()
		// again.
		store.close();
	}

	public List<JYYLALLDevice> getSQLUserDeviceList() {
		List<JYYLALLDevice> list = new ArrayList<JYYLALLDevice>();
		// Ordered by id, so the list order stays stable between refreshes.
		Cursor c = db().rawQuery("SELECT id, name, type, mac, permission, net, starttime, endtime, status FROM device ORDER BY id", null);
		while (c.moveToNext()) {
			JYYLALLDevice device = new JYYLALLDevice();
			device.setDeviceId(c.getString(0));
			device.setDeviceName(c.getString(1));
			device.setDeviceType(c.getString(2));
			device.setDeviceMac(c.getString(3));
			device.setPermission(c.getString(4));
			device.setNetType(c.getString(5));
			device.setStarttime(c.getString(6));
			device.setEndtime(c.getString(7));
			device.setStatus(c.getString(8));
			list.add(device);
		}
		c.close();
		store.close();
		return list;
	}

	/** Stores the shares the user gave: objects touid, id, name, stime, etime. */
	public void refrashuserShareApi() {
		post(SDKConstants.getushare_url, userBody(), data -> {
			JSONArray shares = (JSONArray) data;
			SQLiteDatabase db = db();
			// A full replace: shares the cloud no longer returns disappear.
			db.delete("share", null, null);
			for (int i = 0; i < shares.length(); i++) {
				JSONObject share = shares.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("touser", share.getString("touid"));
				values.put("id", share.getString("id"));
				values.put("name", share.optString("name"));
				values.put("starttime", share.optString("stime"));
				values.put("endtime", share.optString("etime"));
				db.insert("share", null, values);
			}
			store.close();
			listener().onRefrashShareSuccess();
		}, (code, msg) -> listener().onRefrashShareFail(code, msg));
	}

	public List<JYYLUserShare> getUserShareList(String toUserId) {
		List<JYYLUserShare> list = new ArrayList<JYYLUserShare>();
		// Only the shares given to one recipient; pair with getUserShareCatalog to list the
		// recipients first.
		Cursor c = db().rawQuery("SELECT touser, id, name, starttime, endtime FROM share WHERE touser=? ORDER BY id", new String[] { toUserId });
		while (c.moveToNext()) {
			JYYLUserShare share = new JYYLUserShare();
			share.setTouserId(c.getString(0));
			share.setDeviceId(c.getString(1));
			share.setDeviceName(c.getString(2));
			share.setStarttime(c.getString(3));
			share.setEndtime(c.getString(4));
			list.add(share);
		}
		c.close();
		store.close();
		return list;
	}

	/** One map per user shared with: "userId", and "count" of the locks shared with them. */
	public ArrayList<HashMap<String, String>> getUserShareCatalog() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// COUNT(*) is read with getString, so "count" holds the number as text, for example "3".
		Cursor c = db().rawQuery("SELECT touser, COUNT(*) FROM share GROUP BY touser ORDER BY touser", null);
		while (c.moveToNext()) {
			HashMap<String, String> user = new HashMap<String, String>();
			user.put("userId", c.getString(0));
			user.put("count", c.getString(1));
			list.add(user);
		}
		c.close();
		store.close();
		return list;
	}

	/** json: fuid, flist (JSON array of user ids), dlist (JSON array of device ids), stime, etime, pid. */
	public void pushApi(String pushType, String json) {
		try {
			JSONObject body = userBody();
			body.put("type", pushType);
			// Invalid json reaches onPushFail(-1, ...) at once, and nothing is posted.
			body.put("push", new JSONObject(json));
			post(SDKConstants.pushmsg_url, body, data -> listener().onPushSuccess(pushType),
					(code, msg) -> listener().onPushFail(code, msg));
		} catch (JSONException e) {
			listener().onPushFail(-1, e.getMessage());
		}
	}

	/** Marks which contacts have an account; the cloud answers the registered phones. */
	public void matchContactsApi(List<MatchContacts> contacts) {
		JSONObject body = userBody();
		JSONArray phones = new JSONArray();
		// Only the phone numbers are sent; the contact objects stay local and are marked when the
		// answer arrives.
		for (MatchContacts contact : contacts) phones.put(contact.getPhone());
		try {
			body.put("contacts", phones);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(SDKConstants.matchContacts_url, body, data -> {
			JSONArray registered = (JSONArray) data;
			for (MatchContacts contact : contacts) {
				// Each contact is reset first, then marked only on an exact string match, so the
				// same number written differently counts as not registered.
				contact.setRegistered(false);
				for (int i = 0; i < registered.length(); i++) {
					if (registered.getString(i).equals(contact.getPhone())) contact.setRegistered(true);
				}
			}
			listener().onMatchContactsSuccess(contacts);
		}, (code, msg) -> listener().onMatchContactsFail(code, msg));
	}

	/** devices: the ids of the locks whose management goes to touser. */
	public void hanoverMgApi(String touser, JSONArray devices) {
		JSONObject body = userBody();
		try {
			body.put("touser", touser);
			body.put("data", devices);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(SDKConstants.banovermg_url, body, data -> listener().onHandOverSuccess(),
				(code, msg) -> listener().onHandOverFail(code, msg));
	}

	/** Stores new messages (id, type, sender, time, content, url) unread; stored ones keep their flag. */
	public void refrashmessageApi() {
		// CONFLICT_IGNORE leaves messages already stored untouched, including their read flag;
		// only new ids are inserted with status 0.
		post(SDKConstants.getpushmsg_url, userBody(), data -> {
			JSONArray messages = (JSONArray) data;
			SQLiteDatabase db = db();
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", message.getInt("id"));
				values.put("type", message.optString("type"));
				values.put("sender", message.optString("sender"));
				values.put("time", message.optString("time"));
				values.put("content", message.optString("content"));
				values.put("url", message.optString("url"));
				values.put("status", 0);
				db.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			store.close();
			listener().onRefrashMessageSuccess();
		}, (code, msg) -> listener().onRefrashMessageFail(code, msg));
	}

	/** msgType: SDKConstants.MG_*; ALL_MESSAGE or null: every type. */
	private static final String TYPE_WHERE = "(type=? OR ?='" + SDKConstants.ALL_MESSAGE + "')";

	private static String[] typeArgs(String msgType) {
		// null becomes ALL_MESSAGE, so typeArgs(null) gives {ALL_MESSAGE, ALL_MESSAGE} and the
		// query matches every type.
		String type = msgType == null ? SDKConstants.ALL_MESSAGE : msgType;
		return new String[] { type, type };
	}

	public List<JYYLUserMessage> getSQLMessageList(String msgType) {
		List<JYYLUserMessage> list = new ArrayList<JYYLUserMessage>();
		Cursor c = db().rawQuery("SELECT id, type, sender, time, content, url, status FROM message WHERE " + TYPE_WHERE + " ORDER BY id", typeArgs(msgType));
		while (c.moveToNext()) {
			JYYLUserMessage message = new JYYLUserMessage();
			message.setMsgId(c.getInt(0));
			message.setMsgType(c.getString(1));
			message.setMsgSender(c.getString(2));
			message.setMsgTime(c.getString(3));
			message.setMsgContent(c.getString(4));
			message.setMsgUrl(c.getString(5));
			message.setMsgstatus(c.getInt(6));
			list.add(message);
		}
		c.close();
		store.close();
		return list;
	}

	/** Messages with flag 0 (not yet read). */
	public int getUnReadMessage(String msgType) {
		// COUNT(*) always returns exactly one row, so moveToFirst is enough here.
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM message WHERE status=0 AND " + TYPE_WHERE, typeArgs(msgType));
		c.moveToFirst();
		int sum = c.getInt(0);
		c.close();
		store.close();
		return sum;
	}

	public void updateSQLMessageFlag(String msgType, int flag) {
		ContentValues values = new ContentValues();
		values.put("status", flag);
		// Sets the flag on every message of the type (all messages for ALL_MESSAGE or null), not
		// on a single message.
		db().update("message", values, TYPE_WHERE, typeArgs(msgType));
		store.close();
	}

	/** The stored users of a device of one type (as the device refresh and updates keep them). */
	public List<JYYLDeviceUser> JYYLSDK_ACCESSAppliction_GetDeviceUser(String deviceId, String userType) {
		List<JYYLDeviceUser> list = new ArrayList<JYYLDeviceUser>();
		// Reads only what storeDevices and JYYLSDK_ACCESSAppliction_UpdateDeviceUser wrote, with
		// no cloud call.
		Cursor c = db().rawQuery("SELECT deviceId, userId, userType, userNumber, userName, status FROM deviceuser WHERE deviceId=? AND userType=? ORDER BY userId",
				new String[] { deviceId, userType });
		while (c.moveToNext()) {
			JYYLDeviceUser user = new JYYLDeviceUser();
			user.setDeviceId(c.getString(0));
			user.setUserId(c.getString(1));
			user.setUserType(c.getString(2));
			user.setUserNumber(c.getString(3));
			user.setUserName(c.getString(4));
			user.setStatus(c.getString(5));
			list.add(user);
		}
		c.close();
		store.close();
		return list;
	}

	/**
	 * action: an SDKConstants access-controller code; DELET_BYUSERID, DELET_CARD, DELET_PASSWORD and
	 * DELETUSERBYUSERID remove the user, the others add or change it. Sent to the cloud
	 * ("userdelete"/"userupdate"), then stored; the answer reaches onUpdateDeviceSuccess/Fail.
	 */
	public void JYYLSDK_ACCESSAppliction_UpdateDeviceUser(int action, JYYLDeviceUser deviceUser) {
		// Any action outside these four codes counts as an add or change.
		final boolean delete = action == SDKConstants.DELET_BYUSERID || action == SDKConstants.DELET_CARD
				|| action == SDKConstants.DELET_PASSWORD || action == SDKConstants.DELETUSERBYUSERID;
		final JSONObject user = new JSONObject();
		try {
			user.put("deviceId", deviceUser.getDeviceId());
			user.put("userId", deviceUser.getUserId());
			user.put("userType", deviceUser.getUserType());
			user.put("userNumber", deviceUser.getUserNumber());
			user.put("userName", deviceUser.getUserName());
			user.put("status", deviceUser.getStatus());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String cloudAction = delete ? "userdelete" : "userupdate";
		// The single user is wrapped in a one-element array, the same "data" form that device
		// updates send.
		post(SDKConstants.updateudevice_url, deviceBody(cloudAction, new JSONArray().put(user)), data -> {
			if (delete) {
				// Deletes by the composite key, matching the primary key of the deviceuser table.
				db().delete("deviceuser", "deviceId=? AND userId=?", new String[] { deviceUser.getDeviceId(), deviceUser.getUserId() });
			} else {
				// Stores the same JSON that was sent, so the local row matches what the cloud
				// accepted.
				storeDeviceUser(db(), user);
			}
			store.close();
			listener().onUpdateDeviceSuccess(cloudAction);
		}, (code, msg) -> listener().onUpdateDeviceFail(code, msg));
	}

	/**
	 * deviceId and userId are read with getString, so a missing one throws a JSONException, which
	 * post turns into failure code -1.
	 */
	private static void storeDeviceUser(SQLiteDatabase db, JSONObject user) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("deviceId", user.getString("deviceId"));
		values.put("userId", user.getString("userId"));
		values.put("userType", user.optString("userType"));
		values.put("userNumber", user.optString("userNumber"));
		values.put("userName", user.optString("userName"));
		values.put("status", user.optString("status"));
		db.insertWithOnConflict("deviceuser", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
