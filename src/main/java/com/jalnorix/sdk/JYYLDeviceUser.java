/*
 * Plain holder for one user entry on a lock, tied to the lock by deviceId; every field is a String
 * stored and returned unchanged by its getter and setter, starting null.
 */
package com.jalnorix.sdk;

/**
 * A user kept on an access-controller lock: a card, a password or a phone user.
 */
public class JYYLDeviceUser {
	private String deviceId;
	private String userId;
	private String userType;
	private String userNumber;
	private String userName;
	private String status;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
