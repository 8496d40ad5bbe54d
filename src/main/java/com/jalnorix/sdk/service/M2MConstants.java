/*
 * Holds the broadcast action and the integer codes carried in each device broadcast's type extra,
 * which M2MClient.onReceive switches on.
 */
package com.jalnorix.sdk.service;

public class M2MConstants {

	/**
	 * Appended to the action name, so changing it changes which broadcasts match.
	 */
	static String VERSION="v0";
	
	public static String DEVICE_BROADCAST_FILTER="M2MClient.koblansocketbraodcaster."+VERSION;  //devicebraodcaster service->cleint
	public static final int DEVICELAN_CONNECT=1;//连接到局域网设备
	public static final int DEVICELAN_DISCONNECT=2;//局域网设备断开
	public static final int WRITE_FAIL=3;//写入失败
	public static final int WRITE_SUCCESS=4;//写入成功
	public static final int RECIVE_DEVICE_DATAT=6;//接收到WIFI设备数据
	public static final int SCAN_BOND_DEVICE_SUCCESS=7;//绑定设备成功
	public static final int SCAN_BOND_DEVICE_FAIL=9;//绑定设备失败
	public static final int DEVICE_ISNOTLAN=10;//不在同一个局域网
	
}
