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

	public void begin(LanMessageReciveListener mMessageReciveListener) {
		this.mMessageReciveListener = mMessageReciveListener;
		registerListener();
	}

	public void unregisterListener() {
		mContext.unregisterReceiver(mMessageReceiver);
	}

	/**
	 * 声明自定义消息回调
	 */
	private class LanMessageBroadcastReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			action = mIntent.getAction();
			int cmdId = mIntent.getIntExtra("type", -1);
			String mstr;
			if (action.equals(LanServiceConstants.MESSAGE_BROADCAST_FILTER)) {
				switch (cmdId) {
				case LanServiceConstants.LANWRITE:
					mstr = mIntent.getStringExtra("value");
					LogDG.d("LanMessageBroadcastReceiver", mstr);
					if (mstr != null && !mstr.isEmpty()) {
						try {
							JSONObject mOsj = new JSONObject(mstr);
							if (mOsj.isNull("deviceId") == false
									&& mOsj.isNull("msg") == false
									&& mOsj.isNull("keep") == false) {
								mMessageReciveListener.WriteWifiDevice(
										mOsj.getString("deviceId"),
										mOsj.getString("msg"),
										mOsj.getBoolean("keep"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case LanServiceConstants.SETCONFIG:
					mstr = mIntent.getStringExtra("value");
					LogDG.d("LanMessageBroadcastReceiver", mstr);
					if (mstr != null && !mstr.isEmpty()) {
						try {
							JSONObject mOsj = new JSONObject(mstr);
							if (mOsj.isNull("msg") == false
									&& mOsj.isNull("keep") == false) {
								mMessageReciveListener.DirectWriteWifiConfig(
										mOsj.getString("msg"),
										mOsj.getBoolean("keep"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case LanServiceConstants.BONDEWIFIDEVICE:
					String deviceId=mIntent.getStringExtra("value");
					mMessageReciveListener.bondWifiDevice(deviceId);
					break;
				case LanServiceConstants.STOPSERVICE:
					mMessageReciveListener.stopService();
					break;

				}

			}
		}
	}

	public interface LanMessageReciveListener {
		/**
		 * 通过写命令到设备
		 * 
		 * @param deviceId
		 * @param Msg
		 */
		public void WriteWifiDevice(String deviceId, String Msg,
				boolean isClear);

		/**
		 * 直接向连接有写数据
		 * 
		 * @param Msg
		 */
		public void DirectWriteWifiConfig(String Msg, boolean isClear);
		
		
		
		/**
		 * 连接成功一个设备，绑定
		 * @param deviceId
		 */
		public void bondWifiDevice(String deviceId);
		
		
		
		public void stopService();
	}

	/**
	 * 注册广播
	 */
	private void registerListener() {
		IntentFilter performReceiverFilter = new IntentFilter();
		performReceiverFilter
				.addAction(LanServiceConstants.MESSAGE_BROADCAST_FILTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mMessageReceiver, performReceiverFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mMessageReceiver, performReceiverFilter,
					mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

}
