package com.jalnorix.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

/**
 * A scan (API 21+) that stops itself after timeoutMillis and then calls onScanTimeout.
 */
public abstract class PeriodScanCallback extends ScanCallback implements BluetoothAdapter.LeScanCallback {
	protected long timeoutMillis;

	public PeriodScanCallback(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public abstract void onScanTimeout();
}
