package com.jalnorix.sdk;

/**
 * A phone contact, and whether it has an account in the cloud.
 */
public class MatchContacts {
	private String name;
	private String phone;
	private boolean registered;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
