/*
 * Plain holder for one of the user's locks as the cloud lists it; every field is a String whose
 * getter and setter store and return it unchanged, with no checks or defaults, so each starts
 * null.
 */
package com.jalnorix.sdk;

/**
 * A lock of the user, as the cloud lists it; net is one of SDKConstants.BLE_NET, WIFI_NET, ...
 */
public class JYYLALLDevice {
	private String deviceId;
	private String deviceName;
	private String deviceType;
	private String deviceMac;
	/**
	 * Bonding in LiteBluetooth writes "0" as both permission and status on the records it creates;
	 * this class keeps whatever text it is given.
	 */
	private String permission;
	private String netType;
	/**
	 * No date format is enforced here; the BLE bonding path uses strings such as 0000/00/00.
	 */
	private String starttime;
	private String endtime;
	private String status;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
