/*
 * Receives LAN command broadcasts and turns them into calls on a LanMessageReciveListener. The
 * constructor only builds the receiver; begin stores the callback and registers the receiver for
 * MESSAGE_BROADCAST_FILTER, and unregisterListener removes it, so begin must run before
 * unregisterListener. onReceive reads the int "type" extra, parses the "value" extra as JSON where
 * needed, and forwards the fields; any type code it does not handle is ignored.
 */
package com.jalnorix.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalnorix.sdk.config.LogDG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description:处理局域server的信息
 * 
 */
public class LanMessageListener {

	private LanMessageBroadcastReceiver mMessageReceiver;

	private Context mContext;
	private LanMessageReciveListener mMessageReciveListener;

	public LanMessageListener(Context context) {
		this.mContext = context;
		mMessageReceiver = new LanMessageBroadcastReceiver();

	}

	/**
	 * The callback is stored before registering, so no broadcast can reach onReceive while
	 * mMessageReciveListener is still null.
	 */
	public void begin(LanMessageReciveListener mMessageReciveListener) {
		this.mMessageReciveListener = mMessageReciveListener;
		registerListener();
	}

	/**
	 * Android throws IllegalArgumentException if the receiver is not registered, for example when
	 * begin was never called or this runs twice.
	 */
	public void unregisterListener() {
		mContext.unregisterReceiver(mMessageReceiver);
	}

	/**
	 * 声明自定义消息回调
	 */
	private class LanMessageBroadcastReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// A missing "type" extra gives -1, which matches no case, so the broadcast is dropped.
			int cmdId = intent.getIntExtra("type", -1);
			String value;
			if (action.equals(LanServiceConstants.MESSAGE_BROADCAST_FILTER)) {
				switch (cmdId) {
				case LanServiceConstants.LANWRITE:
					value = intent.getStringExtra("value");
					LogDG.d("LanMessageBroadcastReceiver", value);
					// Example: {"deviceId":"d1","msg":"abc","keep":true} calls
					// WriteWifiDevice("d1", "abc", true); if any of the three fields is absent or
					// JSON null nothing is called, and malformed JSON or a keep that is neither a
					// boolean nor "true"/"false" is caught and only printed.
					if (value != null && !value.isEmpty()) {
						try {
							JSONObject json = new JSONObject(value);
							if (json.isNull("deviceId") == false
									&& json.isNull("msg") == false
									&& json.isNull("keep") == false) {
								mMessageReciveListener.WriteWifiDevice(
										json.getString("deviceId"),
										json.getString("msg"),
										json.getBoolean("keep"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case LanServiceConstants.SETCONFIG:
					value = intent.getStringExtra("value");
					LogDG.d("LanMessageBroadcastReceiver", value);
					// Same as LANWRITE without deviceId: {"msg":"abc","keep":false} calls
					// DirectWriteWifiConfig("abc", false).
					if (value != null && !value.isEmpty()) {
						try {
							JSONObject json = new JSONObject(value);
							if (json.isNull("msg") == false
									&& json.isNull("keep") == false) {
								mMessageReciveListener.DirectWriteWifiConfig(
										json.getString("msg"),
										json.getBoolean("keep"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case LanServiceConstants.BONDEWIFIDEVICE:
					// The raw string is passed on with no null or empty check, unlike the two JSON
					// cases above.
					String userId=intent.getStringExtra("value");
					mMessageReciveListener.bondWifiDevice(userId);
					break;
				case LanServiceConstants.STOPSERVICE:
					mMessageReciveListener.stopService();
					break;

				}

			}
		}
	}

	/**
	 * Callbacks run on the thread that runs onReceive, which for a receiver registered without a
	 * Handler is the main thread, so long work here blocks it.
	 */
	public interface LanMessageReciveListener {
		/**
		 * 通过写命令到设备
		 * 
		 * @param deviceId
		 * @param Msg
		 */
		public void WriteWifiDevice(String deviceId, String Msg,
				boolean isLongconnect);

		/**
		 * 直接向连接有写数据
		 * 
		 * @param Msg
		 */
		public void DirectWriteWifiConfig(String Msg, boolean isLongconnect);
		
		
		
		/**
		 * 连接成功一个设备，绑定
		 * @param userId
		 */
		public void bondWifiDevice(String userId);
		
		
		
		public void stopService();
	}

	/**
	 * 注册广播
	 */
	private void registerListener() {
		IntentFilter performReceiverFilter = new IntentFilter();
		performReceiverFilter
				.addAction(LanServiceConstants.MESSAGE_BROADCAST_FILTER);
		// On API 33 and later the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent
		// from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mMessageReceiver, performReceiverFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older versions lack that flag, so this overload instead requires senders to hold a
			// permission whose name is built from the package name.
			mContext.registerReceiver(mMessageReceiver, performReceiverFilter,
					mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

}
