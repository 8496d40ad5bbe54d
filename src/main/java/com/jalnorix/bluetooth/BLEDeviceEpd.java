package com.jalnorix.bluetooth;

import com.jalnorix.sdk.JYYLSDKTools;

import java.nio.charset.StandardCharsets;

/**
 * Packets to the BLE lock and the unpacking of its advertisement.
 *
 * Every packet is one frame of at most 20 bytes, given as space-separated upper hex
 * ("FE 01 00 00 20 31 33 ..."), the form KBBLECoreService.HexStringToHexByte parses:
 * <pre>
 * byte 0     FE    start of a frame
 * byte 1     cmd   command (below)
 * byte 2     p1    first parameter of the command (00 when unused)
 * byte 3     p2    second parameter (00 when unused)
 * byte 4     from  10 sent by a lock, 20 sent by the phone
 * bytes 5..  data  at most 15 bytes (ids and passwords as ASCII); more is cut
 * </pre>
 * Commands: 01 open (p1 open type 00 user, 01 manager, 02 reader; data user id or card number),
 * 02 no right to open (data user id), 03 set induction (p1 device number; data user id),
 * 04 check the manager password (p1 password length; data password then user id), 05 add card,
 * 06 delete user (p1 p2 user number), 07 delete card, 08 add password (data password),
 * 09 exit any mode, 0A read config, 0B set delay (p1), 0C set manager password (data password),
 * 0D clear config, 0E start copying data, 0F copy data (p1 type 1, p2 type 2; data id 1, id 2
 * as two bytes each).
 * A lock asks to be opened by induction with command 10 (from 10): data the lock's id
 * "KB01;123456" (bytes 5-15; "01" an access lock, "02" a reader), byte 16 00, byte 17 the
 * signal as 120 + RSSI in dBm (70 for -50 dBm), bytes 18-19 00. A lock answers a command with FE, the same command,
 * p1 00 (done) or another result, 00, 10, and its id.
 * A lock advertises its id as manufacturer data (AD type FF, whose first two bytes "KB" stand as
 * the company id): "KB01;123456" is the lock "KB01;BA123456", "KB02;123456" the reader
 * "KB02;BR123456".
 */
public class BLEDeviceEpd {

	private static final int FROM_PHONE = 0x20;
	private static final int MAX_DATA = 15;

	private static String pack(int cmd, int p1, int p2, byte[] data) {
		int length = Math.min(data.length, MAX_DATA);
		byte[] frame = new byte[5 + length];
		frame[0] = (byte) 0xFE;
		frame[1] = (byte) cmd;
		frame[2] = (byte) p1;
		frame[3] = (byte) p2;
		frame[4] = (byte) FROM_PHONE;
		System.arraycopy(data, 0, frame, 5, length);
		return JYYLSDKTools.BTbytesToHexString(frame);
	}

	/** Bytes of hex written with or without spaces: "31 38" or "03E8". */
	static byte[] hexBytes(String hex) {
		String digits = hex.replace(" ", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** openType "00" user, "01" manager, "02" reader (then userIdHex holds the card number). */
	public static String PackOpenbuf(String openType, String userIdHex) {
		return pack(0x01, hexBytes(openType)[0], 0, hexBytes(userIdHex));
	}

	/** devicenumber: the lock's induction slot, a decimal number. */
	public static String Packbondsensorebuf(String userIdHex, String devicenumber) {
		return pack(0x03, Integer.parseInt(devicenumber), 0, hexBytes(userIdHex));
	}

	public static String PackAuthbuf(String userIdHex, String passwordHex) {
		byte[] password = hexBytes(passwordHex);
		return pack(0x04, password.length, 0, concat(password, hexBytes(userIdHex)));
	}

	public static String PackAddcardbuf() {
		return pack(0x05, 0, 0, new byte[0]);
	}

	/** userNumberHex: two bytes, high first ("03E8"). */
	public static String PackDeletuserByUserIdbuf(String userNumberHex) {
		byte[] number = hexBytes(userNumberHex);
		return pack(0x06, number[0], number[1], new byte[0]);
	}

	public static String PackDeletcardbuf() {
		return pack(0x07, 0, 0, new byte[0]);
	}

	public static String PackAdduserPassbuf(String passwordHex) {
		return pack(0x08, 0, 0, hexBytes(passwordHex));
	}

	public static String PackExiteAnyModebuf() {
		return pack(0x09, 0, 0, new byte[0]);
	}

	public static String PackgetDeviceConfigbuf() {
		return pack(0x0A, 0, 0, new byte[0]);
	}

	/** delayHex: one byte ("2C"). */
	public static String PacksetDeviceConfidelaybuf(String delayHex) {
		return pack(0x0B, hexBytes(delayHex)[0], 0, new byte[0]);
	}

	public static String PacksetDeviceConfiMgbuf(String passwordHex) {
		return pack(0x0C, 0, 0, hexBytes(passwordHex));
	}

	public static String PacksetDeviceConfiClearbuf() {
		return pack(0x0D, 0, 0, new byte[0]);
	}

	public static String PacktansmitCopydata() {
		return pack(0x0E, 0, 0, new byte[0]);
	}

	/** Types and ids are decimal numbers; each id goes as two bytes, high first. */
	public static String PacktansmitCopydataProccess(String type1, String id1, String type2, String id2) {
		int first = Integer.parseInt(id1);
		int second = Integer.parseInt(id2);
		byte[] ids = {(byte) (first / 256), (byte) (first % 256), (byte) (second / 256), (byte) (second % 256)};
		return pack(0x0F, Integer.parseInt(type1), Integer.parseInt(type2), ids);
	}

	/** The answer to a lock's induction request when the user may not open it. */
	public static String Packbindingbuf(String userIdHex) {
		return pack(0x02, 0, 0, hexBytes(userIdHex));
	}

	/**
	 * A lock's advertisement as a device found in range, or null when it is no lock's.
	 * @param searchcnt how many scan periods the device stays listed.
	 */
	public static JYBLEDevice BLEDeviceBroadcastUnpack(String mac, int rssi, byte[] scanRecord, int searchcnt) {
		int i = 0;
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xff;
			if ((scanRecord[i + 1] & 0xff) == 0xFF && length == 12 && i + 13 <= scanRecord.length) {
				String id = new String(scanRecord, i + 2, 11, StandardCharsets.ISO_8859_1);
				String flag = id.startsWith("KB01;") ? "BA" : id.startsWith("KB02;") ? "BR" : null;
				if (flag == null) {
					return null;
				}
				JYBLEDevice device = new JYBLEDevice();
				device.setdeviceId(id.substring(0, 5) + flag + id.substring(5));
				device.setdeviceType(flag.equals("BR") ? "2" : "1");
				device.setdeviceMac(mac);
				device.setRssi(rssi);
				device.setSearchcnt(searchcnt);
				device.setonLine(true);
				return device;
			}
			i += length + 1;
		}
		return null;
	}
}
