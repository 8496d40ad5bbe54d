package com.jalnorix.sdk;

import android.app.ActivityManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the SDK: service check, permission rule of a lock, hex and id conversions.
 */
public class JYYLSDKTools {

	/** Time formats of a permission's start and end; "0000/00/00" or empty means no limit. */
	private static final String[] TIME_FORMATS = {"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	/**
	 * 判断服务是否在运行.
	 * @param className the service's full class name.
	 */
	public static boolean isServiceExisted(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
		if (serviceList == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			if (serviceInfo.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the user may use a lock now.
	 * Codes: 0 usable, 1 disabled (status other than "0"), 2 expired (past the end time),
	 * 3 manager (permission "0", no time limit), 4 no permission record (status or permission
	 * missing), 5 not yet valid (before the start time).
	 */
	public static int judgeIsInvalid(String status, String permission, String starttime, String endtime) {
		if (status == null || status.isEmpty() || permission == null || permission.isEmpty()) {
			return 4;
		}
		if (!status.equals("0")) {
			return 1;
		}
		if (permission.equals("0")) {
			return 3;
		}
		long now = System.currentTimeMillis();
		Date start = parseTime(starttime, false);
		if (start != null && now < start.getTime()) {
			return 5;
		}
		Date end = parseTime(endtime, true);
		if (end != null && now > end.getTime()) {
			return 2;
		}
		return 0;
	}

	private static Date parseTime(String time, boolean endOfDay) {
		if (time == null || time.isEmpty() || time.startsWith("0000")) {
			return null;
		}
		for (String format : TIME_FORMATS) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
			dateFormat.setLenient(false);
			try {
				Date date = dateFormat.parse(time);
				// An end day without a time of day lasts until its end.
				if (endOfDay && format.length() == 10) {
					date = new Date(date.getTime() + 24L * 3600 * 1000 - 1);
				}
				return date;
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	/**
	 * The user id (a phone number) as the ASCII bytes that BLE packets carry.
	 */
	public static byte[] userIdtoBytes(String userId) {
		if (userId == null) {
			return new byte[0];
		}
		return userId.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Bytes as upper-case hex separated by spaces, the form BLE packets are built from: "31 38 30".
	 */
	public static String BTbytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Bytes as upper-case hex without separators: "03E8".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Bytes as hex for logs; null gives "null".
	 */
	public static String toHexString(byte[] bytes) {
		return bytes == null ? "null" : bytesToHexString(bytes);
	}

	/**
	 * ASCII bytes as text, up to the first zero byte.
	 */
	public static String byteArrayToStr(byte[] bytes) {
		int len = 0;
		while (len < bytes.length && bytes[len] != 0) {
			len++;
		}
		return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The number part of a Wi-Fi lock's id from its MAC: the last three bytes as eight decimal
	 * digits, e.g. "A020A6123456" gives "01193046".
	 */
	public static String WifiDeviceMacPackId(String mac) {
		String tail = mac.substring(Math.max(0, mac.length() - 6));
		return String.format(Locale.US, "%08d", Long.parseLong(tail, 16));
	}
}
