package com.jalnorix.sdk;

/**
 * What the Wi-Fi locks answer, from M2MClient (LAN and MQTT). Each method does nothing unless
 * overridden.
 */
public interface JYYLWifiDeviceListener {

	default void onConnectSuccess() {}

	default void onConnectFail(int code, String msg) {}

	default void didSubscribeSuccess() {}

	default void didSubscribeFail(int code) {}

	default void didReciveMessage(String deviceId, String msg) {}

	default void didControlOpenSuccess(String deviceId) {}

	default void didControlOpenFail(String deviceId) {}

	default void didWriteSuccess(String deviceId) {}

	default void didWriteFail(String deviceId) {}

	default void didNotonLine(String deviceId) {}

	default void didConfigWifiSuccess() {}

	default void didConfigWifiFail() {}

	default void didBondDeivceSuccess(String deviceId) {}

	default void didBondDeivceFail(String deviceId, String msg) {}
}
