/*
 * Names the LAN service's broadcast actions and the type codes that LanMessageListener reads from
 * the "type" extra.
 */
package com.jalnorix.sdk.service;

/**
 * 
 * @Description: 局域网服务返回信息
 * 
 */
public class LanServiceConstants {
	static String VERSION = "v0";
	/** 消息广播 */
	public static final String MESSAGE_BROADCAST_FILTER = "LANClient.kobblesocketbraodcaster."
			+ VERSION;
	/** 服务广播 */
	public static final String SERVICE_BROADCAST_FILTER = "LANClient.kobbleservicesocketbraodcaster."
			+ VERSION;
	public static final int START_IBEACON_RESULT = 1;

	/**
	 * Codes 0x0 to 0x6 are each distinct, though STOPSERVICE (0x3) is declared after REMOVE_DEVICE
	 * (0x4); LanMessageListener acts only on 0x0 to 0x3.
	 */
	public static final int LANWRITE = 0x0;
	public static final int SETCONFIG = 0x1;
	public static final int BONDEWIFIDEVICE= 0x2;
	public static final int REMOVE_DEVICE= 0x4;
	public static final int STOPSERVICE= 0x3; 	
	public static final int REMOVEALLDEVICE= 0x5;
	public static final int UPDATE_WIFIDEVICE=0x6;
}
