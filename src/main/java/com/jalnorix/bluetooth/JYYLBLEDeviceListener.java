package com.jalnorix.bluetooth;

/**
 * What the BLE locks answer, from LiteBluetooth. Each method does nothing unless overridden.
 */
public interface JYYLBLEDeviceListener {

	default void didBLEConnectSuccess(String mac) {}

	default void didBLEConnectFail(String mac) {}

	default void didBLEWriteSuccess(String deviceId) {}

	default void didBLEWriteFail(String deviceId) {}

	/** hexData: the lock's notification as space-separated hex. */
	default void didBLEReciveData(String deviceId, String hexData) {}

	default void didBondBLEDeviceSuccess(String deviceId) {}
}
