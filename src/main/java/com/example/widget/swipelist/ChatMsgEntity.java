/*
 * Holds one chat row's values through setters; only name, date and message can be read back here.
 * isComMeg starts true, so a row counts as received until setMsgType(false) is called.
 */
package com.example.widget.swipelist;

/**
 * One message row: sender, time, content, and the message's type and state.
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String message;
	private boolean isComMeg = true;
	private String msgType;
	private String msgUri;
	private int msgstatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** true: a received message. */
	public void setMsgType(boolean isComMsg) {
		isComMeg = isComMsg;
	}

	/**
	 * Differs from setMsgType only in letter case: this one stores the type text, the other the
	 * received flag.
	 */
	public void setmsgType(String msgType) {
		this.msgType = msgType;
	}

	public void setMsgUri(String msgUri) {
		this.msgUri = msgUri;
	}

	public void setMsgstatus(int msgstatus) {
		this.msgstatus = msgstatus;
	}
}
