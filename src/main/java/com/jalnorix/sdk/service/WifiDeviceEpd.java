/*
 * Decodes the announcement bytes as text and matches the ID pattern from the start, ignoring
 * whatever follows. On a match it builds a JYWifiDevice from the whole matched ID, the two-digit
 * type and the sender's IP; otherwise it returns null.
 */
package com.jalnorix.sdk.service;

import com.jalnorix.sdk.JYWifiDevice;
import com.jalnorix.sdk.JYYLSDKTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unpacks a Wi-Fi lock's UDP announcement.
 */
public class WifiDeviceEpd {

	// 广播内容为设备ID的ASCII文本 "KB<类型两位>;KB<8位数字>;<12位MAC>", 其后的字节(0 或上一包残留)不计
	private static final Pattern ANNOUNCE_ID = Pattern.compile("KB(\\d{2});KB\\d{8};[0-9A-Fa-f]{12}");

	public static JYWifiDevice bondwifideviceBroadcastUnpack(String ip, byte[] scanRecord) {
		Matcher matcher = ANNOUNCE_ID.matcher(JYYLSDKTools.byteArrayToStr(scanRecord));
		if (!matcher.lookingAt()) {
			return null;
		}
		JYWifiDevice device = new JYWifiDevice();
		device.setDeviceId(matcher.group());
		// Integer.parseInt drops a leading zero, so a type field of 01 is stored as "1".
		device.setDeviceType(String.valueOf(Integer.parseInt(matcher.group(1))));
		device.setDeviceIp(ip);
		return device;
	}
}
