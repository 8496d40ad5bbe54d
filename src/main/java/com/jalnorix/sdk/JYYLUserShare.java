/*
 * Plain holder for one row of the local share table, built by JYYSDKHttpPOST.getUserShareList for
 * one recipient.
 */
package com.jalnorix.sdk;

/**
 * A lock that the user shares with another user.
 */
public class JYYLUserShare {
	/**
	 * The user the lock was shared with, stored from the cloud's "touid".
	 */
	private String touserId;
	private String deviceId;
	private String deviceName;
	/**
	 * starttime and endtime hold the cloud's "stime" and "etime" strings as received, unparsed.
	 */
	private String starttime;
	private String endtime;

	public String getTouserId() {
		return touserId;
	}

	public void setTouserId(String touserId) {
		this.touserId = touserId;
	}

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
}
