/*
 * Turns app-internal broadcasts into calls on a MessageReciveListener. begin stores the listener
 * and only then registers a receiver for one action, so the receiver never runs without a
 * listener. The receiver switches on the intent's integer "type" extra to pick the callback. Of
 * these commands, only the start-iBeacon command carries data, in the "value" string extra.
 * unregisterListener undoes the registration.
 */
package com.jalnorix.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalnorix.sdk.config.LogDG;

/**
 * 
 * @Description:处理蓝牙服务的命令 (the BLE twin of LanMessageListener)
 * 
 */
public class MessageListener {

	private MessageBroadcastReceiver mMessageReceiver;

	private Context mContext;
	private MessageReciveListener mMessageReciveListener;

	public MessageListener(Context context) {
		this.mContext = context;
		mMessageReceiver = new MessageBroadcastReceiver();
	}

	public void begin(MessageReciveListener mMessageReciveListener) {
		this.mMessageReciveListener = mMessageReciveListener;
		registerListener();
	}

	public void unregisterListener() {
		mContext.unregisterReceiver(mMessageReceiver);
	}

	/**
	 * 声明自定义消息回调
	 */
	private class MessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits the action; this check also drops any other intent that
			// reaches the receiver.
			if (!BLEServiceConstants.MESSAGE_BROADCAST_FILTER.equals(intent.getAction())) {
				return;
			}
			// A missing extra becomes -1. A type matching no case is logged and otherwise ignored.
			int cmdId = intent.getIntExtra("type", -1);
			LogDG.d("MessageBroadcastReceiver", "cmd " + cmdId);
			switch (cmdId) {
			case BLEServiceConstants.SuspendScan:
				mMessageReciveListener.MSuspendScanBLEDevice();
				break;
			case BLEServiceConstants.exitSuspendScan:
				mMessageReciveListener.MexitSuspendScanBLEDevice();
				break;
			case BLEServiceConstants.startIbeancon:
				mMessageReciveListener.MstartIbeancon(intent.getStringExtra("value"));
				break;
			case BLEServiceConstants.stopIbeancon:
				mMessageReciveListener.MstopIbeancon();
				break;
			case BLEServiceConstants.startScanBLEDevice:
				mMessageReciveListener.MRestartScanBLEDevice();
				break;
			case BLEServiceConstants.stopService:
				mMessageReciveListener.MStopService();
				break;
			}
		}
	}

	public interface MessageReciveListener {
		/** 暂停扫描 */
		public void MSuspendScanBLEDevice();

		/** 退出暂停扫描 */
		public void MexitSuspendScanBLEDevice();

		/** 开始感应开门广播 */
		public void MstartIbeancon(String LOGINUSERID);

		/** 停止感应开门广播 */
		public void MstopIbeancon();

		/** 重新扫描 */
		public void MRestartScanBLEDevice();

		/** 停止服务 */
		public void MStopService();
	}

	/**
	 * 注册广播
	 */
	private void registerListener() {
		IntentFilter performReceiverFilter = new IntentFilter();
		performReceiverFilter.addAction(BLEServiceConstants.MESSAGE_BROADCAST_FILTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the exported flag can be passed; RECEIVER_NOT_EXPORTED accepts
			// broadcasts only from this app.
			mContext.registerReceiver(mMessageReceiver, performReceiverFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older versions have no such flag, so senders must instead hold a permission named
			// after the package. The scheduler argument is null, so onReceive runs on the main
			// thread.
			mContext.registerReceiver(mMessageReceiver, performReceiverFilter,
					mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

}
