/*
 * Implements the app's Application class and uses it as a process-wide SDK facade over three
 * helpers kept in static fields. The HTTP helper handles account, sharing and message calls, the
 * M2M client handles Wi-Fi lock calls, and LiteBluetooth handles BLE lock calls. onCreate sets the
 * static instance and context, starts the X5 web core, opens the SDK's private preferences and
 * builds the HTTP and login-state helpers. It builds the device clients only when a stored user id
 * exists and the user is logged in, then makes sure both background services run. Most public
 * methods first build any missing helper, and device methods first reread "userId" into USERID,
 * then delegate. close() tears the clients down and wipes stored data; LoginCompleteInit rebuilds
 * them afterwards. A small random-key memory cache and typed wrappers over the default preferences
 * sit alongside.
 */
package com.jalnorix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.espressif.libs.utils.RandomUtil;
import com.example.sqlit_db.DataCleanManager;
import com.jalnorix.bluetooth.BLEDeviceEpd;
import com.jalnorix.bluetooth.JYBLEDevice;
import com.jalnorix.bluetooth.JYYLBLEDeviceListener;
import com.jalnorix.bluetooth.LiteBluetooth;
import com.jalnorix.bluetooth.SDKUitls;
import com.jalnorix.sdk.config.LogDG;
import com.jalnorix.sdk.config.SDKConstants;
import com.jalnorix.sdk.service.M2MClient;
import com.tencent.smtt.sdk.QbSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalnoRixSDK extends Application  {
	private final static String TAG="JYYLSDKShareInstants";

	/**
	 * Assigned in onCreate; sharedInstance() throws until then.
	 */
	private static JalnoRixSDK shareInstants = null;
	/**
	 * Set in onCreate and used to build every lazily created helper, to open the SDK preferences
	 * file and to check or start services.
	 */
	private static Context mContext = null;
	/**
	 * Default preferences of the app, used only by settingsPut and settingsGet; a different file
	 * from sharedPrefs below.
	 */
	private SharedPreferences mSettingsShared;
	/**
	 * The SDK's own private preferences file; its "userId" entry is reread into USERID by most
	 * device methods before they act.
	 */
	private static SharedPreferences sharedPrefs = null;
    /**
     * Cached copy of "userId"; null means no id is stored. It feeds the share payload and the BLE
     * and Wi-Fi command builders.
     */
    private static String USERID = null;
	/**
	 * Wi-Fi client, BLE client and HTTP helper are set to null by close() and rebuilt by the next
	 * method that needs them; SDKDevelop is instead replaced with a fresh logged-out object.
	 */
	private static M2MClient jym2m_client = null;
	private static LiteBluetooth bluetoothInstance = null;
	private static JYYSDKHttpPOST HttpPosGet = null;
	private static JYYLSDKDevelop SDKDevelop = null;
	/**
	 * Short-lived handoff store: putCache returns a key and takeCache removes the entry, both
	 * under this map's own lock.
	 */
	private final HashMap<String, Object> mCache = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		// Must run before anything else so the Application is fully attached before its context is
		// used.
		super.onCreate();
		// Both statics are set before init() at the end, which reads mContext, and before any
		// caller can reach sharedInstance().
		shareInstants = this;
		mContext = this;
		mSettingsShared = PreferenceManager.getDefaultSharedPreferences(this);

		//x5内核初始化接口
		QbSdk.PreInitCallback cb =new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean isX5Core) {
				// Only logs the isX5Core flag; nothing else depends on the X5 init result.
				LogDG.d("app"," onViewInitFinished is "+isX5Core);
			}

			@Override
			public void onCoreInitFinished() {
			}
		};

		//x5內核初始化接口
		QbSdk.initX5Environment(getApplicationContext(), cb);

		// Each guard reuses a helper that is already set, such as one made by the static
		// initoherInstans, instead of replacing it.
		if(sharedPrefs==null){
            sharedPrefs = getSharedPreferences("kobsdkcommeshareperfs256432", MODE_PRIVATE);
        }

		if(HttpPosGet==null){
            HttpPosGet = new JYYSDKHttpPOST(this);
        }

        if(USERID==null){
            // Null when no id was ever stored or after close() wiped the file.
            USERID = sharedPrefs.getString("userId", null);
        }

		if(SDKDevelop==null)
        {
            SDKDevelop = new JYYLSDKDevelop(this);
        }

		// The device clients start only for a stored, logged-in user; otherwise they stay null
		// until LoginCompleteInit or a lazy getter makes them.
		if(USERID!=null&& SDKDevelop.isLogined()) {
			if (jym2m_client == null) {
				jym2m_client = M2MClient.getInstance(this);
			}

			if (bluetoothInstance == null) {
				bluetoothInstance = new LiteBluetooth(this, SDKUitls.UUID_SERVER);
			}
		}

		// Services are started whether or not a user is logged in.
		init();
	}

	/**
	 * Get instance of the application
	 * @return instance of the application
	 */
	public static JalnoRixSDK sharedInstance() {
	  if (JalnoRixSDK.shareInstants != null) {
	     return JalnoRixSDK.shareInstants;
	  } else {
		  // Reaching this means onCreate has not run yet in this process.
		  throw new NullPointerException("App instance hasn't registered");
	  }
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Drops any cached values that were never taken.
		mCache.clear();
	}

	/**
	 * Put an object in memory cache
	 *
	 * @param value the value which you want to put into memory cache.
	 *
	 * @return the key of the value.
	 * */
	public String putCache(Object value) {
		synchronized (mCache) {
			/*随机长度的KEY值，最小长度20，最大长度39*/
			Random rand = new Random();
			// nextInt(20) yields 0 to 19, so the key is 20 to 39 characters; e.g. a draw of 7
			// gives a 27-character key.
			int keyLen = rand.nextInt(20) + 20;
			String key = RandomUtil.randomString(keyLen);
			// HashMap.put replaces any value already stored under an equal key.
			mCache.put(key, value);
			return key;
		}
	}

	/**
	 * Get an object from memory cache and delete it cache value.
	 *
	 * @param key the key of the object.
	 *
	 * @return the object.
	 */
	public Object takeCache(String key) {
		synchronized (mCache) {
			Object ret = mCache.get(key);
			// Removal happens only for non-null results, so a value stored as null comes back as
			// null and its entry stays in the map; an unknown key also returns null.
			if (ret != null) {
				mCache.remove(key);
			}
			return ret;
		}
	}

	/**
	 * Put a value in a set of preferences.
	 *
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 * @return Returns true if put value successfully.
	 */
	public boolean settingsPut(String key, Object value) {
		// The value's runtime type picks the editor method; types not listed here, such as Double
		// or Short, return false and write nothing.
		SharedPreferences.Editor editor = mSettingsShared.edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Set<?>) {
			Set<?> set = (Set<?>) value;
			// Only the first iterated element is checked: an empty set or {"a","b"} is stored,
			// while {1,2} returns false.
			if(set.isEmpty() || set.iterator().next() instanceof String){
				@SuppressWarnings("unchecked")
				Set<String> v = (Set<String>)set;
				editor.putStringSet(key, v);
			}else{
				return false;
			}
		}else {
			return false;
		}
		// apply() writes asynchronously, so true means the change is queued, not yet on disk.
		editor.apply();
		return true;
	}

	/**
	 * Retrieve a value from a set of preferences.
	 * @param key
	 *           The name of the preference to retrieve
	 * @param defaultValue
	 *           Value to return if this preference does not exist
	 * @return Returns the preference value if it exists, or defValue.  Throws
	 *         ClassCastException if there is a preference with this name that is
	 *         not a String.
	 */
	public Object settingsGet(String key, Object defaultValue) {
		// The default's runtime type picks the getter, so it must be a non-null supported type; a
		// null default returns null without reading. settingsGet("k", 0) calls getInt, which
		// throws ClassCastException if "k" holds a String.
		if (defaultValue instanceof String) {
			return mSettingsShared.getString(key, (String) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return mSettingsShared.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Float) {
			return mSettingsShared.getFloat(key, (Float) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return mSettingsShared.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return mSettingsShared.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Set<?>) {
			// Unchecked cast: only the type of the default is checked, not the type of its
			// elements.
			return mSettingsShared.getStringSet(key, (Set<String>) defaultValue);
		} else {
			return null;
		}
	}

	/* 清理所有数据*/
	public void close() {
		// Push is resumed before any teardown, so it runs even if a later step throws.
		JPushInterface.resumePush(mContext); /*恢复JPush推送*/
		LogDG.d(TAG,"清理所有数据........................");
		// Stored Wi-Fi devices are removed before the service stops and the client is released;
		// nulling the field lets the next accessor build a new client.
		if(jym2m_client!=null) {
			//清理走线程和数据库的函数
			jym2m_client.removeDBAllWifiDevice();
			//关闭通讯连接
			jym2m_client.stopM2MService();
			jym2m_client.release();
			jym2m_client = null;
		}

		// Same order for BLE: stored devices are removed first, then the SDK is closed and the
		// field is cleared.
		if(bluetoothInstance!=null){
			//清理走线程和数据库的函数
			bluetoothInstance.removeDBAllBLEDevice();
			bluetoothInstance.closeBLESDK();
			bluetoothInstance = null;
		}

		// The data wipe happens only after onCreate has set mContext.
		if(mContext!=null){
			// The file is reopened if needed so its in-memory copy is also emptied.
			if (sharedPrefs == null) {
				sharedPrefs = mContext.getSharedPreferences("kobsdkcommeshareperfs256432", MODE_PRIVATE);
			}
			// commit() writes synchronously, so the cleared state is on disk before the cleanup
			// calls below run.
			sharedPrefs.edit().clear().commit();
			DataCleanManager.cleanSharedPreference(mContext,"kobsdkcommeshareperfs256432");
			DataCleanManager.cleanSharedPreference(mContext,"kobsdkcommeshareperfswifidevicetemp");
			DataCleanManager.cleanSharedPreference(mContext,"kobsdkcommeshareperfsbledevicetemp");
			DataCleanManager.cleanDatabases(mContext);
			DataCleanManager.cleanInternalCache(mContext);
			DataCleanManager.cleanExternalCache(mContext);

			// Built only after every file and database has been wiped, so the logged-out state is
			// recorded after the wipe and the wipe cannot undo it. It stays, with the wiped
			// sharedPrefs, for the methods that read them directly.
			SDKDevelop = new JYYLSDKDevelop(mContext);
			SDKDevelop.setdisLogin();

			// The next accessor builds a fresh HttpPosGet; USERID is read again from sharedPrefs.
			HttpPosGet = null;
			USERID =null;

		}
	}
	public void init(){
		// Each service is checked by class name and started on its own, so one already running
		// does not stop the other from starting.
		if(!JYYLSDKTools.isServiceExisted(mContext, "com.jalnorix.sdk.service.KBBLECoreService")){
			LiteBluetooth.startBLEService(mContext);
		}

		if(!JYYLSDKTools.isServiceExisted(mContext, "com.jalnorix.sdk.service.KBLanDeviceService")){
			M2MClient.startKBLanDeviceService(mContext);
		}

	}

	/**
	 * 返回是否登录状态
	 * @return
	 */
	public boolean isLogined()
	{
		// Rebuilds SDKDevelop lazily should it be missing.
		if(SDKDevelop==null)
            SDKDevelop = new JYYLSDKDevelop(mContext);
		// The login state is read from SDKDevelop each call, not cached here.
		return SDKDevelop.isLogined();
	}

	/**
	 * 返回当前登录名
	 * @return
	 */
	public String getLoginId()
	{
		if(SDKDevelop==null)
            SDKDevelop = new JYYLSDKDevelop(mContext);
		// The id comes from SDKDevelop, which can differ from the USERID value cached from
		// sharedPrefs.
		return SDKDevelop.getuserId();
	}

	/**
	 * 設置智能鎖信号强度扫描范围
	 * @param distance
	 */
	public void setBLEDeviceDistance(int distance)
	{
        if(SDKDevelop==null)
            SDKDevelop = new JYYLSDKDevelop(mContext);
        // Stored as given; no range check happens here.
        SDKDevelop.setDistanceValue(distance);
	}

	/**
	 * 獲取智能鎖信号强度扫描范围
	 */
	public int getBLEDeviceDistance()
	{
        if(SDKDevelop==null)
            SDKDevelop = new JYYLSDKDevelop(mContext);
		return SDKDevelop.getDistanceValue();
	}

	/* 初始化变量*/
	public static void initoherInstans(){
		// Static, so it needs mContext already set by onCreate. It refreshes the preferences,
		// USERID, SDKDevelop and BLE client, but not the Wi-Fi client.
		if(sharedPrefs==null)
		{
			sharedPrefs = mContext.getSharedPreferences("kobsdkcommeshareperfs256432",MODE_PRIVATE);
		}

		// Unlike onCreate, USERID is always reread here, even when it is already set.
		USERID = sharedPrefs.getString("userId", null);

		if(SDKDevelop==null)
			SDKDevelop = new JYYLSDKDevelop(mContext);

		// Built without the login check that getLiteBlueToothInstants applies.
		if(bluetoothInstance==null)
			bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);
	}

	/**
	 * 获取M2M远程服务接口.
	 * @return M2MClient instance.
	 */
	public M2MClient getm2mclientInstants()
	{
		// Built on demand with no login check, so this never returns null unless getInstance does.
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}
		return jym2m_client;
	}

	/**
	 * 获取蓝牙本地服务接口.
	 * @return LiteBluetooth instance.
	 */
	public LiteBluetooth getLiteBlueToothInstants()
	{
        // Built only when SDKDevelop reports logged in, so callers must handle a null return;
        // SDKDevelop itself must be non-null here.
        if(bluetoothInstance==null&&SDKDevelop.isLogined())
            bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);

		return bluetoothInstance;
	}

	/**
	 * 打包发送的json命令.
	 * @param action 动作名称.
	 * @param parameter1 参数1.
	 * @param parameter2 参数2.
	 * @return 返回字符串.
	 */
	public static String  PackWifiDeviceSendData(String action,String parameter1,String parameter2)
	{
		// Builds {"act":action,"pr1":parameter1,"pr2":parameter2}; e.g. ("setw","home","pw1")
		// gives those three keys. A null parameter drops its key, because JSONObject.put with a
		// null value removes the mapping.
		JSONObject jsonstr =new JSONObject();
		try {
			jsonstr.put("act", action);
			jsonstr.put("pr1",parameter1);
			jsonstr.put("pr2",parameter2);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonstr.toString();
	}

	/**
	 * 注册app用户监听接口函数.
	 * @param listenercallback  回调监听函数接口.
	 * @return 返回是否设置成功.
	 */
	public boolean setJYYUserListenerCallback(JYYUserListener listenercallback)
	{
		// Every HTTP wrapper below uses this same guard, so they keep working after close() sets
		// HttpPosGet to null.
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		return HttpPosGet.setJYYUserListenerCallback(listenercallback);
	}

	/**
	 * 注册app wifi设备动作监听接口函数.
	 * @param listenercallback  回调监听函数接口.
	 * @return 返回是否设置成功.
	 */
	public boolean  setJYWifiDeviceListenerCallback(JYYLWifiDeviceListener listenercallback)
	{
		// Stays false when sharedPrefs is null or no client could be obtained; otherwise it is the
		// client's own result.
		boolean state = false;
		// Returns false when sharedPrefs is null; close() keeps it.
		if(sharedPrefs!=null) {
			USERID = sharedPrefs.getString("userId", null);
			if(jym2m_client==null) {
				jym2m_client = M2MClient.getInstance(mContext);
			}
			if(jym2m_client!=null) {
				state =  jym2m_client.setJYWifiDeviceListenerCallback(listenercallback);
			}
		}
		return state;

	}

	/**
	 * 注册app 蓝牙设备动作监听接口函数.
	 * @param listenercallback  回调监听函数接口.
	 */
	public void setJYBLEDeviceListenerCallback(JYYLBLEDeviceListener listenercallback)
	{
		if(sharedPrefs!=null) {
			USERID = sharedPrefs.getString("userId", null);
			// When there is no client and SDKDevelop reports logged out, the listener is dropped
			// without notice, since this method returns nothing.
			if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
				bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
			}
			if(bluetoothInstance!=null) {
				bluetoothInstance.setJYBLEDeviceListenerCallback(listenercallback);
			}
		}
	}

	/**
	 * 根据新密码以及验证码重置密码.
	 * @param req_username 用户名
	 * @param req_password 修改密码
	 * @param req_smscode 验证码
	 * @param productid 产品识别
	 */
	public void resetUserPasswordApi(String req_username,String req_password,String req_smscode,String productid)
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		// Only the name, password and SMS code are passed on.
		HttpPosGet.resetUserPasswordApi(req_username,req_password,req_smscode);
	}
	/**
	 * 重置密码获取验证码
	 * @param region 区域码.
	 * @param Phone 用户手机号码.
	 * @param productid 产品识别ID
	 */
	public void getSMScodeforReset(String region,String Phone,String productid)
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		// Only the region and phone number are passed on.
		HttpPosGet.getSMScodeforReset(region, Phone);
	}

	/**
	 * 重新刷新用户共享解锁范围.
	 */
	public void refrashuserShareApi()
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		HttpPosGet.refrashuserShareApi();
	}

	/**
	 * 上传所有的设备.
	 * @param upLoadAction 需要上传的设备.
	 */
	public void UpLoadAllDeviceApi(final String upLoadAction, final JYYSDKHttpPOST.CallbackListener apilistener)
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		// The listener is handed straight to the HTTP helper, which calls it when the upload
		// finishes.
		HttpPosGet.UpLoadAllDeviceApi(upLoadAction,apilistener);
	}

	/**
	 * 注册获取验证码
	 * @param region 区域码.
	 * @param Phone 用户手机号码.
	 */
	public void getSMScodeforRegister(String region,String Phone)
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		HttpPosGet.getSMScodeforRegister(region, Phone);
	 }

	/**
	 * login an usesid.
	 * @param req_username 用户登录名.
	 * @param req_password 用户登录密码.
	 */
	public void userLoginApi(String req_username,String req_password)
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		HttpPosGet.userLoginApi(req_username,req_password);
	}

	/**
	 * register an usesid.
	 * @param req_username 用户注册名.
	 * @param req_password 用户注册密码.
	 * @param req_smscode 注册验证码.
	 */
	public void userRegisterApi(String req_username,String req_password,String req_smscode)
	{
		if(HttpPosGet==null)
		{
			HttpPosGet = new JYYSDKHttpPOST(mContext);
		}
		HttpPosGet.userRegisterApi(req_username,req_password,req_smscode);
	}

	/**
	 * 刷新所有的用户设备.
	 */
	public void refrashuserDeviceApi()
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		// Each of the following wrappers only makes sure HttpPosGet exists and forwards the call.
		HttpPosGet.refrashuserDeviceApi();
	}

	/**
	 *刷新所有的用户消息.
	 */
	public void refrashuserMessageApi()
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		HttpPosGet.refrashmessageApi();
	}

	/**
	 * 获取用户消息.
	 * @param msg_Type 获取消息的类型.
	 * @retun 返回设备消息.
	 */
	public List<JYYLUserMessage> getuserMessageApi(String msg_Type)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		// Returns the HTTP helper's SQL-backed message list for the type, not a network fetch made
		// here.
		return HttpPosGet.getSQLMessageList(msg_Type);
	}

	/**
	 * 获取未读消息数量.
	 * @param msg_Type 获取消息的类型.
	 * @retun 返回未读消息的数量.
	 */
	public int getunReadMessageSum(String msg_Type)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		return HttpPosGet.getUnReadMessage(msg_Type);
	}

	/**
	 * 更新消息状态.
	 * @param msg_Type 更新消息的类型.
	 * @param flag  哪边收到的.
	 */
	public void updateMsgStatus(String msg_Type,int flag)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		HttpPosGet.updateSQLMessageFlag(msg_Type, flag);
	}

	/**
	 * 获取用户所有设备.
	 * @return 返回设备列表.
	 */
	public List<JYYLALLDevice> getSQLUserDeviceList()
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		return HttpPosGet.getSQLUserDeviceList();
	}


	public void matchContactsApi(List<MatchContacts> matchContactslist)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		HttpPosGet.matchContactsApi(matchContactslist);
	}

	/**
	 * 分享设备到其他用户.
	 * @param DevicesList 需要分享的设备列表.
	 * @param userListJsonString 需要被分享的用户列表.
	 * @param startTime 分享开始时间.
	 * @param endTime 分享结束时间.
	 * @param metetype 分享设备方式.
	 */
	public void shareDevicesToUsers(String DevicesList,String userListJsonString,String startTime,String endTime,int metetype)
	{
		// The payload is built as JSON before the push action is picked.
		JSONObject pushKeyjson=null;

		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);

		try {
			pushKeyjson = new JSONObject();
			// USERID is used as last cached and is not reread from sharedPrefs here; a null USERID
			// leaves out the "fuid" key.
			pushKeyjson.put("fuid", USERID);
			pushKeyjson.put("flist", userListJsonString);
			pushKeyjson.put("dlist", DevicesList);
			pushKeyjson.put("stime", startTime);
			pushKeyjson.put("etime", endTime);
			pushKeyjson.put("pid", "YOUR_PRODUCT_ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogDG.d(TAG,pushKeyjson.toString());
		// 0 pushes keys, 1 the blacklist, 2 the whitelist and 3 clears the share list; any other
		// metetype builds and logs the payload but sends nothing.
		if(metetype==0)
			HttpPosGet.pushApi("PUSHKEY", pushKeyjson.toString());
		else if(metetype==1)
			HttpPosGet.pushApi("PUSHBLACKLIST", pushKeyjson.toString());
        else if(metetype==2)
			HttpPosGet.pushApi("PUSHWHITELIST", pushKeyjson.toString());
		else if(metetype==3)
			HttpPosGet.pushApi("CLEARSHARELIST", pushKeyjson.toString());

	}

	/**
	 * 获取用户的分享列表.
	 * @param toUserId 用户ID.
	 * @return 返回分享列表.
	 */
	public List<JYYLUserShare> getUserShareList(String toUserId)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		return HttpPosGet.getUserShareList(toUserId);

	}

	/**
	 * 获得共享所有的好友用户列表.
	 * @return 返回用户列表.
	 */
	public ArrayList<HashMap<String, String>> getUserShareCatalog()
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		return HttpPosGet.getUserShareCatalog();
	}

	/**
	 * 移交设备管理员权限.
	 * @param touser 移交用户.
	 * @param deviceListJsonArrayString 设备列表.
	 */
	public void handOverDevicePermission(String touser,String deviceListJsonArrayString)
	{
		// Stays null if parsing fails, and the null array is still passed to hanoverMgApi.
		JSONArray deviceJsonArray= null;
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		try {
			deviceJsonArray = new JSONArray(deviceListJsonArrayString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpPosGet.hanoverMgApi(touser,deviceJsonArray);
	}

	/**
	 * 删除设备管理员权限.
	 * @param Action 删除的动作.
	 * @param deviceinfo 设备信息.
	 */
	public void updateuserDeviceApi(String Action,JSONArray deviceinfo)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		HttpPosGet.updateuserDeviceApi(Action,deviceinfo);
	}

	/**
	 * Order matters: initoherInstans sets the preferences, USERID, SDKDevelop and BLE client
	 * first, then the Wi-Fi client is made and init() makes sure both services run.
	 */
	public void LoginCompleteInit()
	{
		initoherInstans();
		getm2mclientInstants();
		init();
	}

	/**
	 * 返回M2M是否在连接状态.
	 * @return 返回M2M是否在连接状态.
	 */
	public boolean isConnected()
	{
		// sharedPrefs must be non-null here; close() keeps it.
		USERID = sharedPrefs.getString("userId", null);
		// Just asking for the connection state builds a Wi-Fi client if none exists.
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			return jym2m_client.isConnected();
		}
		return false;
	}

	public void ActivityConnectDevice()
	{
		// Each Wi-Fi method below refreshes USERID, builds the client if it is missing, then
		// delegates.
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			jym2m_client.ActivityConnectDevice();
		}
	}

	public void disConnectM2M()
	{
		// USERID is not refreshed here, and a client may be built only so it can be disconnected.
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			jym2m_client.disconnect();
		}
	}

	/**
	 * 绑定wifi锁设备.
	 * @return 返回绑定结果.
	 */
	public boolean bondJYYLWifiDevice()
	{
        USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			// Returns the client's bond result; false only when no client is available.
			return jym2m_client.bondJYYLWifiDevice();
		}

		return false;
	}

	/**
	 * 打开wifi设备消息推送.
	 */
	public void  didSubsribe(String did)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			jym2m_client.didSubsribe(did);
		}
	}

	/**
	 * 关闭wifi设备消息推送.
	 */
	public void didunSubsribe(String did)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			jym2m_client.didunSubsribe(did);
		}
	}

	/**
	 * 获取wifi设备列表.
	 */
	public List<JYWifiDevice> getWifiDeviceList()
	{
		// Stays null when no client exists, so callers must tell null apart from an empty list.
		List<JYWifiDevice> list=null;
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			LogDG.e(TAG,"get wifi device!");
			list = jym2m_client.getWifiDevice();
		}
		return list;
	}

	/**
	 * SDK wifi设备写数据的接口函数.
	 * @param DeviceId 设备ID.
	 * @param Msg     发送的字符串
	 * @param isLongconenct 是否需要链接
	 * @param isLan 是否局域网发送
	 */
	public void wifiwrite(String DeviceId,String Msg,boolean isLongconenct,boolean isLan)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			// The message id from sendDatatoWifiDevice is discarded here; writeOpenLockCmd returns
			// it.
			jym2m_client.sendDatatoWifiDevice(DeviceId,Msg,isLongconenct,isLan);
		}
	}

	/**
	 * wifi设备打开锁函数.
	 * @param DeviceId 设备ID.
	 * @param isLan 是否局域网发送
	 * @param ismg 是否管理员打开.
	 * @return 返回发送命令的ID
	 */
	public int writeOpenLockCmd(String DeviceId,boolean isLan,boolean ismg)
	{
		// Stays -1 when no client is available, so -1 means nothing was sent.
		int msgid = -1;
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			String managerFlag;
			if(ismg){
				managerFlag ="yes";
			}else
			{
				managerFlag ="no";
			}

			// The payload carries the freshly read USERID and the manager flag, e.g.
			// {"act":"open","pr1":<userId>,"pr2":"yes"} for a manager open.
			msgid = jym2m_client.sendDatatoWifiDevice(DeviceId,PackWifiDeviceSendData("open",USERID,managerFlag),false,isLan);
		}else
		{
			LogDG.d(TAG,"无法启动..............");
		}
		return msgid;
	}

	/**
	 * wifi设备直接SoftAP模式配网的函数.
	 * @param ssid   wifi名称.
	 * @param pwd     链接的密码.
	 */
	public void DirectWriteWifiConfig(String ssid,String pwd)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(jym2m_client==null) {
			jym2m_client = M2MClient.getInstance(mContext);
		}

		if(jym2m_client!=null) {
			// The network name and password travel as pr1 and pr2 of a "setw" payload.
			jym2m_client.DirectWriteWifiConfig(PackWifiDeviceSendData("setw",ssid,pwd),false);
		}

	}

	/**
	 * 重启扫描蓝牙设备.
	 */
	public void restartScandBLEDevice()
	{
		// Unlike most BLE methods, this one and enableBluetoothIfDisabled never create the client
		// and do nothing when it is null.
		if(bluetoothInstance!=null) {
			bluetoothInstance.restartScanBLEDevice();
		}
	}

	/**
	 * 启动蓝牙模块,如果没有打开蓝牙相关服务时,需要调用这个API.
	 */
	public void enableBluetoothIfDisabled(Activity activity,int requestbluetoothcode){
		if(bluetoothInstance!=null) {
			bluetoothInstance.enableBluetoothIfDisabled(activity,requestbluetoothcode);
		}
	}

	public boolean PeriodScanBondDevice()
	{
		USERID = sharedPrefs.getString("userId", null);
		// Returns false when no client exists and SDKDevelop reports logged out.
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null) {
			return bluetoothInstance.PeriodScanBondDevice();
		}
		return false;
	}

	public  void  stopPeriodScanBondDevice()
	{
		USERID = sharedPrefs.getString("userId", null);
		// Both stop methods create the client when a stored user id exists, even if SDKDevelop
		// reports logged out, unlike the login check used elsewhere.
		if(bluetoothInstance==null&&USERID!=null) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null) {
			bluetoothInstance.stopPeriodScanBondDevice();
		}
	}

	public  void  stopScanBLEDevice()
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&USERID!=null) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null) {
			bluetoothInstance.stopScanBLEDevice();
		}
	}

	/**
	 * 查找所有已经绑定的蓝牙智能设备列表
	 * @return 返回所有蓝牙绑定设备列表
	 */
	public List<JYBLEDevice> getBLEDeviceList()
	{
		// Null when no client exists, separate from an empty list of bonded devices.
		List<JYBLEDevice>  list = null;
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null) {
			list = bluetoothInstance.getBLEDevice();
		}
		return list;
	}

	/**
	 * SDK连接智能设备函数.
	 * @param DeviceMac 蓝牙绑定设备的mac地址.
	 * @param is_Longconnect 是否需要长连接.
	 */
	public void BLEDeviceConnect(String DeviceMac,boolean is_Longconnect)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null) {
			// The long-connection flag is passed through unchanged.
			bluetoothInstance.connect(DeviceMac,is_Longconnect);
		}
	}

	/**
	 * SDK关闭连接智能设备函数.
     */
	public void closeBLEDeviceConnect()
	{
		// USERID is not refreshed, and a client may be built only so its connection can be closed.
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}
		if(bluetoothInstance!=null) {
			bluetoothInstance.closeDeviceConnect();
		}
	}

	/**
	 * SDK绑定智能设备函数.
	 * @param bondBLEDevice 需要绑定的设备.
	 */
	public void BLEDeviceBond(JYBLEDevice bondBLEDevice)
	{
		USERID = sharedPrefs.getString("userId", null);
		// A logged-in state is needed to build a client for the bond.
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}
		if(bluetoothInstance!=null) {
			bluetoothInstance.BondDeviceBLEDevice(bondBLEDevice);
		}
	}

	/**
	 * SDK蓝牙iBeacon基站广播开始.
	 */
	public int  startInductionfunction()
	{
		// Returns 4 in every case, whether or not a client existed to start the broadcast.
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null) {
			bluetoothInstance.startIbeacon();
		}

		return 4;
	}

	/**
	 * 获得感应开门的设置状态.
	 */
	public boolean  getpInductionfunction()
	{
		// Reads SDKDevelop directly and needs it to be non-null; close() keeps it.
		return SDKDevelop.getInductionState();
	}

	/**
	 * SDK蓝牙iBeacon基站广播结束.
	 */
	public void  stopInductionfunction()
	{
		if(bluetoothInstance==null&&SDKDevelop.isLogined())
		{
			bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null)
		{
			// The stored induction state is set to false only when a client exists; with no client
			// it stays unchanged.
			bluetoothInstance.stopIbeacon();
            SDKDevelop.setInductionState(false); /* 设置感应开门结束*/
		}
	}

	/**
	 * 给蓝牙智能设备发送开门命令.
	 * @param isManagment 是否为管理员命令.
	 * @param DeviceId 需要操作的智能设备ID.
	 * @param Mac 需要操作的智能设备Mac.
	 */
	public void writeBLEDeivceOpenLockCmd(boolean isManagment,String DeviceId,String Mac)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined())
		{
			bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null)
		{
			// The freshly read USERID is turned into bytes, then hex, and placed in the open
			// frame; "01" marks a manager open and "00" a normal user.
			String bleuserId = JYYLSDKTools.BTbytesToHexString(JYYLSDKTools.userIdtoBytes(USERID));

			if(isManagment) {
				bluetoothInstance.sendDataToBLEDevice(DeviceId,Mac, BLEDeviceEpd.PackOpenbuf("01",bleuserId),false,false);  /* 给蓝牙发送管理员开门指令*/
			}
			else
			{
				bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac,BLEDeviceEpd.PackOpenbuf("00",bleuserId),false,false); /*普通用户蓝牙开门命令*/
			}
		}
	}

	/**
	 * 智能蓝牙设备连接读卡器开门命令.
	 * @param DeviceId 智能设备读卡器ID.
	 * @param Mac 智能设备读卡器Mac.
	 * @param readCardId 读卡器器卡号.
	 */
	public void writeBLEDeivceReaderOpenLockCmd(String DeviceId,String Mac,String readCardId)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined())
		{
			bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null)
		{
			// The card number takes the place of the user id in the same encoding, with mode "02".
			String bleuserId = JYYLSDKTools.BTbytesToHexString(JYYLSDKTools.userIdtoBytes(readCardId));
			bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac,BLEDeviceEpd.PackOpenbuf("02",bleuserId),false,false); /*給智能设备发送读卡器開門命令*/
		}
	}

	/**
	 * 通过蓝牙设置智能设备感应开门.
	 * @param DeviceId 智能设备ID.
	 * @param Mac 智能设备Mac.
	 * @param devicenumber 设备编号
	 */
	public void setInduction(String DeviceId,String Mac,String devicenumber)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined())
		{
			bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null)
		{
			// Encodes USERID the same way as the open command, then builds the sensor-bond frame
			// with the device number.
			String bleuserId = JYYLSDKTools.BTbytesToHexString(JYYLSDKTools.userIdtoBytes(USERID));
			bluetoothInstance.sendDataToBLEDevice(DeviceId,Mac,BLEDeviceEpd.Packbondsensorebuf(bleuserId,devicenumber),false,false);  /* 給智能设备发送感应开門命令*/
		}
	}
	/**
	 * 验证智能设备密码房.
	 * @param DeviceId 智能设备ID.
	 * @param Mac 智能设备Mac.
	 * @param password 用户验证密码.
	 */
	public void AuthenticationLinkDevice(String DeviceId,String Mac,String password)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined())
		{
			bluetoothInstance = new LiteBluetooth(mContext,SDKUitls.UUID_SERVER);
		}

		if(bluetoothInstance!=null)
		{
			String bleuserId = JYYLSDKTools.BTbytesToHexString(JYYLSDKTools.userIdtoBytes(USERID));

			// getBytes() uses the platform default charset, which is UTF-8 on Android, before hex
			// encoding.
			String hex_password = JYYLSDKTools.BTbytesToHexString(password.getBytes());

			bluetoothInstance.sendDataToBLEDevice(DeviceId,Mac,BLEDeviceEpd.PackAuthbuf(bleuserId,hex_password),false,true);  /* 给蓝牙智能设备发送验证管理密码的命令*/
		}
	}
	/**
	 * 控制控制net猫发送命令.
	 * @param DeviceId 智能设备控制net猫ID.
	 * @param Mac 智能设备控制net猫Mac.
	 * @param action 设置动作.
	 * @param msg 设置值.
	 */
 	public void ControlSendCmd(String DeviceId,String Mac,int action,String msg)
	{
		USERID = sharedPrefs.getString("userId", null);
		if(bluetoothInstance==null&&SDKDevelop.isLogined()) {
			bluetoothInstance = new LiteBluetooth(mContext, SDKUitls.UUID_SERVER);
		}

	   if(bluetoothInstance!=null)
	   {
		   // Each action constant picks one frame builder; an action that matches none sends
		   // nothing.
		   if(action==SDKConstants.ADD_CARD)
		   {
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PackAddcardbuf(),false,true);
		   }
		   else if(action==SDKConstants.DELET_BYUSERID)
		   {
			   // Integer.parseInt throws NumberFormatException on non-numeric text, and that is
			   // not caught here.
			   int Intusernumber = Integer.parseInt(msg);
			   // Numbers above 6000 are only logged and never sent.
			   if(Intusernumber>6000)
			   {
				   LogDG.i(TAG,"this user number is so big.");
			   }else
			   {
				   byte[] convertByte = new byte[2];
				   // Splits the number into a big-endian pair: 300 gives 300/256 = 1 and 300%256 =
				   // 44, so the bytes are 0x01 and 0x2C.
				   convertByte[0] = (byte) (Intusernumber / 256);
				   convertByte[1] = (byte) (Intusernumber % 256);
				   String hexpas = JYYLSDKTools.bytesToHexString(convertByte);

				   LogDG.i(TAG, hexpas);
				   bluetoothInstance.sendDataToBLEDevice(DeviceId,Mac ,BLEDeviceEpd.PackDeletuserByUserIdbuf(hexpas),false,true);
			   }
		   }
		   else if(action==SDKConstants.DELET_CARD)
		   {
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PackDeletcardbuf(),false,true);
		   }
		   else if(action==SDKConstants.ADD_PASSWORD)
		   {
			   // The password text is hex-encoded as raw bytes before being packed.
			   String hexpas = JYYLSDKTools.BTbytesToHexString(msg.getBytes());
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PackAdduserPassbuf(hexpas),false,true);
		   }
		   else if(action==SDKConstants.EXIT_ANY_MODE)
		   {
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PackExiteAnyModebuf(),false,true);
		   }
		   else if(action==SDKConstants.GET_DEVICE_CONFIG)
		   {
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac,BLEDeviceEpd.PackgetDeviceConfigbuf() ,false,true);
		   }
		   else if(action==SDKConstants.SET_DEVICE_CONFIG_DELAY)
		   {
			   int Intdelaytance = Integer.parseInt(msg);
			   byte[] convertByte=new byte[1];
			   // Only the low 8 bits are kept: 300 becomes 44 and 256 becomes 0.
			   convertByte[0]=(byte)(Intdelaytance%256);
			   String hexpas = JYYLSDKTools.bytesToHexString(convertByte);
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PacksetDeviceConfidelaybuf(hexpas),false,true);
		   }
		   else if(action==SDKConstants.SET_DEVICE_CONFIG_MG)
		   {
			   // The new management password is hex-encoded like the other password fields.
			   String hex_password = JYYLSDKTools.BTbytesToHexString(msg.getBytes());
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PacksetDeviceConfiMgbuf(hex_password),false,true);
		   }
		   else if(action==SDKConstants.SET_DEVICE_CONFIG_CLEAR)
		   {
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PacksetDeviceConfiClearbuf(),false,true);
		   }
		   else if(action==SDKConstants.TRANSMIT_COPY_DATA)
		   {
			   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PacktansmitCopydata(),false,true);
		   }
		   else if(action==SDKConstants.COPY_DATA)
		   {
			   try {
				   // msg must be a JSON array with at least two objects, each holding "type" and
				   // "id"; any parse error or missing key is logged and nothing is sent.
				   JSONArray userInfoJsonAry=new JSONArray(msg);
				   JSONObject userInfoJson1 =  userInfoJsonAry.getJSONObject(0);
				   JSONObject userInfoJson2 =  userInfoJsonAry.getJSONObject(1);
				   bluetoothInstance.sendDataToBLEDevice(DeviceId, Mac, BLEDeviceEpd.PacktansmitCopydataProccess(userInfoJson1.getString("type"),userInfoJson1.getString("id"),
						   userInfoJson2.getString("type"),userInfoJson2.getString("id")),false,true);
			   } catch (JSONException e) {
				   e.printStackTrace();
			   }
		   }
       }
	}

	/**
	 * 获取智能设备上的用户列表.
	 * @param DeviceId 智能设备ID.
	 * @param userType 用户类型.
	 * @return 用户列表.
	 */
	public List<JYYLDeviceUser> JYYLSDK_ACCESSAppliction_GetDeviceUser(String DeviceId,String userType)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		// Delegates the per-device user lookup to the HTTP helper and returns its list unchanged.
		return HttpPosGet.JYYLSDK_ACCESSAppliction_GetDeviceUser(DeviceId,userType);
	}

	/**
	 * 更新智能设备上的用户权限.
	 * @param action  进行的操作（已经存在的用户）.
	 * @param deviceUser  设备用户.
	 */
	public void JYYLSDK_ACCESSAppliction_UpdateDeviceUser(int action,JYYLDeviceUser deviceUser)
	{
		if(HttpPosGet==null)
            HttpPosGet = new JYYSDKHttpPOST(mContext);
		 // The action and user are forwarded as given, with no check here.
		 HttpPosGet.JYYLSDK_ACCESSAppliction_UpdateDeviceUser(action,deviceUser);
	}
}
