package com.jalnorix.sdk.service;

import java.net.DatagramPacket;

/**
 * 局域网UDP广播接收回调; both arguments are null when no socket could listen.
 */
public interface UpdLanListenerCallback {
	public void recivecallback(DatagramPacket device, byte[] scanRecord);
}
