package com.jalnorix.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

/**
 * A legacy LE scan (before API 21) that stops itself after timeoutMillis and then calls
 * onScanTimeout.
 */
public abstract class OldBLEPeriodScanCallback implements BluetoothAdapter.LeScanCallback {
	protected long timeoutMillis;

	public OldBLEPeriodScanCallback(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public abstract void onScanTimeout();
}
