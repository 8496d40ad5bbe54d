/*
 * Names the BLE service's two broadcast actions and its integer command codes 0x0 to 0x6, each
 * distinct.
 */
package com.jalnorix.sdk.service;

/**
 * 
 * @Description: 蓝牙服务返回信息
 * 
 */
public class BLEServiceConstants {
	/**
	 * VERSION is not final, so the two filters below take its value once when the class
	 * initialises; assigning VERSION later leaves both ending in "v0".
	 */
	static String VERSION = "v0";
	/** 消息广播 */
	public static final String MESSAGE_BROADCAST_FILTER = "BLEClient.kobblesocketbraodcaster."
			+ VERSION;
	/** 服务广播 */
	public static final String SERVICE_BROADCAST_FILTER = "BLEClient.kobbleservicesocketbraodcaster."
			+ VERSION;
	public static final int START_IBEACON_RESULT = 1;

	/** 暂停扫描 */
	public static final int SuspendScan = 0x0;
	/** 退出停止SuspendScan命令 */
	public static final int exitSuspendScan = 0x1;
	/** 删除蓝牙对象 */
	public static final int removeBLEDevice = 0x2;
	/** 请求开始ibeacon */
	public static final int startIbeancon = 0x3;

	/** 请求停止ibeacon */
	public static final int stopIbeancon = 0x4;
	/** 请求开始扫描ble 开关 */
	public static final int startScanBLEDevice = 0x5;
	/** 请求停止服务 */
	public static final int stopService = 0x6;
}
