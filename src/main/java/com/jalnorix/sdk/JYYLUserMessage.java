/*
 * Plain holder for one row of the local message table, filled by JYYSDKHttpPOST.getSQLMessageList
 * and handed to the app as is.
 */
package com.jalnorix.sdk;

/**
 * A message of the user, as stored from the cloud.
 */
public class JYYLUserMessage {
	/**
	 * The table's integer primary key, so a message fetched again from the cloud never makes a
	 * second row.
	 */
	private int msgId;
	private String msgType;
	private String msgSender;
	private String msgTime;
	private String msgContent;
	private String msgUrl;
	/**
	 * 0 means unread, as refrashmessageApi stores new messages; getUnReadMessage counts rows still
	 * at 0, and updateSQLMessageFlag sets the flag for a whole message type.
	 */
	private int msgstatus;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgSender() {
		return msgSender;
	}

	public void setMsgSender(String msgSender) {
		this.msgSender = msgSender;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public void setMsgUrl(String msgUrl) {
		this.msgUrl = msgUrl;
	}

	public int getMsgstatus() {
		return msgstatus;
	}

	public void setMsgstatus(int msgstatus) {
		this.msgstatus = msgstatus;
	}
}
