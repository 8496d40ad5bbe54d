/*
 * Holds the SDK's shared compile-time constants: app credentials and product identifiers, integer
 * command codes, string codes for network, access and message types, string keys, HTTP endpoint
 * URLs, broadcast action names and two enums. The integer command codes run from 0 (EXIT_LOGIN) to
 * 13 (COPY_DATA) with no value repeated, but DELETUSERBYUSERID = 4 is declared after EXIT_ANY_MODE
 * = 7, so go by the value and not the position. AccessControllerApplictionConstants names twelve
 * commands, and an ordinal there is not the matching int code: ADDUSERCARD has ordinal 0 while
 * ADD_CARD is 1.
 */
package com.jalnorix.sdk.config;

/**
 * 
 * @Description: 系统常量
 * 
 */
public class SDKConstants {

	public static final String APPID = "YOUR_APP_ID";
	public static final String APPSECRITE = "YOUR_APP_SECRET";

    public static final String productId = "YOUR_PRODUCT_ID";

    public static final String deviceType = "YOUR_DEVICE_TYPE";

	public	static final String wxappId = "YOUR_WX_APP_ID";

	public static final String SQLLITE_NAME = "kobsdksql20171118";

	/** 进入添加卡片接口 */
	public static final int ADD_CARD = 1;
	/** 删除指定UserId的 所有卡 */
	public static final int DELET_BYUSERID = 2;
	/** 删除指定卡片的接口 */
	public static final int DELET_CARD = 3;
	/** 添加密码 */
	public static final int ADD_PASSWORD = 5;
	/** 删除所有密码 */
	public static final int DELET_PASSWORD = 6;
	/** 退出当前模式 */
	public static final int EXIT_ANY_MODE = 7;
	/** 按userId删除用户 */
	public static final int DELETUSERBYUSERID = 4;
	/** 获取wifi模块的配置 */
	public static final int GET_DEVICE_CONFIG = 8;
	/** 设置wifi模块 增加延时操作 */
	public static final int SET_DEVICE_CONFIG_DELAY = 9;
	/** 设置wifi模块管理配置 */
	public static final int SET_DEVICE_CONFIG_MG = 10;
	/** wifi清除配置指令 */
	public static final int SET_DEVICE_CONFIG_CLEAR = 11;
	/** 中转拷贝数据 */
	public static final int TRANSMIT_COPY_DATA = 12;
	/** 拷贝数据 */
	public static final int COPY_DATA = 13;
	/** 退出登录 */
	public static final int EXIT_LOGIN = 0;

	/**
	 * Network kinds are digit strings rather than ints, so compare them with equals; == on Strings
	 * tests identity, not content.
	 */
	public static final String BLE_NET = "0";
	public static final String WIFI_NET = "1";
	public static final String LAN_NET = "2";
	public static final String BLE_WIFI_LAN_NET = "3";
	
	/**
	 * Access device kinds are also digit strings, starting at "1"; they reuse the same digits as
	 * the network kinds ("1" is both ACCESS_IDEVICE and WIFI_NET), so never mix the two sets in
	 * one comparison.
	 */
	public static final String ACCESS_IDEVICE = "1";
	public static final String ACCESS_PCDEVICE = "2";
	public static final String ACCESS_QRDEVICE = "3";
	
	public static final String ALL_MESSAGE = "ALL_MESSAGE";
	
	/**
	 * String keys that name stored or passed values; changing the text of a key leaves anything
	 * saved under the old text unreachable through the new one.
	 */
	public static final String JYYLSDKUSERID = "userId";
	public static final String JYYLSDKAPPID = "appid";
	public static final String JYYLSDKSECRITE = "appsecrite";
	public static final String JYYLSDKSHAREPERFS = "kobsdkcommeshareperfs256432";
	public static final String JYYLSDKBLEDEVICE = "kobsdkcommeshareperfsbledevicetemp";
	public static final String JYYLSDKWIFIDEVICE = "kobsdkcommeshareperfswifidevicetemp";
	public static final String JYYLSDKBLEDISTANCE = "distancevlaue";
	public static final String JYYLSDKSTARTWIFI = "startwifiname";
	public static final String JYYLSDKUSERLOGINED = "userlogined";
	public static final String JYYLSDKINDUCTION = "Induction";
	public static final String JYYLSDKACCESSTOKEN = "login_accessToken";

	/**
	 * HTTP endpoints on one host; all but remotopenlock_url use port 8080 and the /jyapi path, and
	 * most pick the server operation with the action query parameter, while getupdatexml_url
	 * points at an XML file instead, so a host or port change has to be made in every string.
	 */
	public static final String apiRegisterToken_url="http://www.lockcloud.example:8080/jyapi/apiauth.do?action=apiRegister";
	public static final String userLogin_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApiuserLogin";
	public static final String userRigster_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApiregisterUser";
	public static final String getushare_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApigetShareList";
	public static final String getudevice_url = "http://www.lockcloud.example:8080/jyapi/user.do?action=ApigetDeiveList";
	public static final String updateudevice_url = "http://www.lockcloud.example:8080/jyapi/user.do?action=ApiupdateDeiveList";
	public static final String getupdatexml_url="http://www.lockcloud.example:8080/jyapi/app/update.xml";
	public static final String matchContacts_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApimatchContacts";
	public static final String checkuserId_url="http://www.lockcloud.example:8080/jyapi/user.do?action=checkContacts";
	public static final String getcontacts_url="http://www.lockcloud.example:8080/jyapi/user.do?action=apiSavecontacts";
	public static final String getsmscode_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApigetRegisterMsmcode";
	public static final String modifyuserpass_url="http://www.lockcloud.example:8080/jyapi/user.do?action=modifyuserPassword";
	public static final String pushmsg_url="http://www.lockcloud.example:8080/jyapi/push.do?action=ApipushMessage";
	public static final String getpushmsg_url="http://www.lockcloud.example:8080/jyapi/push.do?action=ApigetMessage";
	/**
	 * Unlike its neighbours this endpoint has no explicit port and no /jyapi prefix, so plain
	 * HTTP's default port 80 applies.
	 */
	public static final String remotopenlock_url = "http://www.lockcloud.example/ajax.do?action=phone_openlock";
	public static final String getfeedsmscode_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApigetresetaccountMsmcode";
	public static final String getback_user_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApiresetAccount";
	public static final String banovermg_url="http://www.lockcloud.example:8080/jyapi/user.do?action=ApiHandOverMgPermisson";
	public static final String userapiRegister_url="http://www.lockcloud.example:8080/jyapi/apiauth.do?action=userRegisterapi";

	public final static String BLEDeviceRecode = "BLEDeviceRecode";
	public static final String WiFiDeviceMG = "wifideviceMangment";
	
	public final static String DerictUrl = "DerictUrl";
	
	
	/**推送返回消息*/
	public static final String PUSHRETURN_BROADCAST_FILTER = "android.intent.action.kob.smartlock.pushreturn";
	
	/**刷新消息返回*/
	public static final String BACK_FRESHMSG_BROADCAST_FILTER = "android.intent.action.kob.smartlock.backfreshmsg";
	
	/**
	 * Message kinds as digit strings "0" to "3"; the fourth, MG_BRODCASTER_URL_PICTURE, is
	 * declared further down with "3".
	 */
	public static final String MG_MESSAGE="0";
	public static final String MG_NOCTION="1";
	public static final String MG_BRODCASTER_SYSTEM="2";
	
	
	public static final String MG_BRODCASTER_URL_PICTURE="3";
	
	
	/** 通联自定义错误 */
	public enum NOTIFY_CONSTANTS {
		/**
		 * Four connection states; refer to them by name, because their ordinals (NETWORKDISCONNECT
		 * 0 through FORCOFFLINE 3) shift if the members are reordered.
		 */
		NETWORKDISCONNECT, CLOUDDISCONNECT, CLOUDCONNECTED,FORCOFFLINE
	}

	/** 通联wifi ble 通信自定义 广播 */
	public enum AccessControllerApplictionConstants {
		/** 进入添加卡片接口 */
		ADDUSERCARD,
		/** 删除指定卡片 */
		DELETUSERCARD,
		/** 添加用户密码 */
		ADDUSERPASSWORD,
		/** 删除用户密码 */
		DELETUSERPASSWORD,
		/** 删除指定用户编号的用户 */
		DELETUSERBYUSERNUMBER,
		/** 退出当前模式 */
		EXIT_ANY_MODE,
		/** 获取wifi模块的配置 */
		GET_DEVICE_CONFIG,
		/** 设置wifi模块 增加延时操作 */
		SET_DEVICE_CONFIG_DELAY,
		/** 设置wifi模块管理配置 */
		SET_DEVICE_CONFIG_MG,
		/** wifi清除配置指令 */
		SET_DEVICE_CONFIG_CLEAR,
		/** 中转拷贝数据 */
		TRANSMIT_COPY_DATA,
		/** 拷贝数据 */
		COPY_DATA
	}
}
