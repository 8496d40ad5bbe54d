package com.jalnorix.bluetooth;

import java.util.UUID;

/**
 * UUIDs of the lock's GATT service (Nordic UART layout).
 */
public class SDKUitls {
	/** 服务 */
	public static final UUID UUID_SERVER = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/** 写特征 */
	public static final UUID UUID_CHARWRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	/** 通知特征 */
	public static final UUID UUID_CHARREAD = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/** 通知描述符 */
	public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
