package com.jalnorix.bluetooth;

/**
 * TODO(BLE issue): packets to the BLE lock and the unpacking of its advertisement.
 */
public class BLEDeviceEpd {

	public static String PackOpenbuf(String openType, String userIdHex) {
		return "";
	}

	public static String Packbondsensorebuf(String userIdHex, String devicenumber) {
		return "";
	}

	public static String PackAuthbuf(String userIdHex, String passwordHex) {
		return "";
	}

	public static String PackAddcardbuf() {
		return "";
	}

	public static String PackDeletuserByUserIdbuf(String userNumberHex) {
		return "";
	}

	public static String PackDeletcardbuf() {
		return "";
	}

	public static String PackAdduserPassbuf(String passwordHex) {
		return "";
	}

	public static String PackExiteAnyModebuf() {
		return "";
	}

	public static String PackgetDeviceConfigbuf() {
		return "";
	}

	public static String PacksetDeviceConfidelaybuf(String delayHex) {
		return "";
	}

	public static String PacksetDeviceConfiMgbuf(String passwordHex) {
		return "";
	}

	public static String PacksetDeviceConfiClearbuf() {
		return "";
	}

	public static String PacktansmitCopydata() {
		return "";
	}

	public static String PacktansmitCopydataProccess(String type1, String id1, String type2, String id2) {
		return "";
	}

	public static String Packbindingbuf(String userIdHex) {
		return "";
	}

	public static JYBLEDevice BLEDeviceBroadcastUnpack(String mac, int rssi, byte[] scanRecord, int searchcnt) {
		return null;
	}
}
