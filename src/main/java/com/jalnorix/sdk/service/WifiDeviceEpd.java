package com.jalnorix.sdk.service;

import com.jalnorix.sdk.JYWifiDevice;

/**
 * Unpacks a Wi-Fi lock's UDP announcement.
 */
public class WifiDeviceEpd {

	// TODO(wifi issue): the announcement format
	public static JYWifiDevice bondwifideviceBroadcastUnpack(String ip, byte[] scanRecord) {
		return null;
	}
}
