package com.jalnorix.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnorix.bluetooth.scan.OldBLEPeriodScanCallback;
import com.jalnorix.bluetooth.scan.PeriodScanCallback;
import com.jalnorix.sdk.service.KBBLECoreService;

import java.util.List;
import java.util.UUID;

/**
 * TODO(BLE issue): the BLE side of the SDK.
 */
public class LiteBluetooth {
	private Context mContext;
	private UUID serviceUuid;

	public LiteBluetooth(Context context, UUID serviceUuid) {
		this.mContext = context;
		this.serviceUuid = serviceUuid;
	}

	public static void startBLEService(Context context) {
		context.startService(new Intent(context, KBBLECoreService.class));
	}

	public boolean startLeScan(PeriodScanCallback callback) { return false; }

	public boolean startLeScan(OldBLEPeriodScanCallback callback) { return false; }

	public void stopScan(PeriodScanCallback callback) {}

	public void stopScan(OldBLEPeriodScanCallback callback) {}

	public void setJYBLEDeviceListenerCallback(JYYLBLEDeviceListener listener) {}

	public void removeDBAllBLEDevice() {}

	public void closeBLESDK() {}

	public void restartScanBLEDevice() {}

	public void enableBluetoothIfDisabled(Activity activity, int requestCode) {}

	public boolean PeriodScanBondDevice() { return false; }

	public void stopPeriodScanBondDevice() {}

	public void stopScanBLEDevice() {}

	public List<JYBLEDevice> getBLEDevice() { return null; }

	public void connect(String mac, boolean isLongConnect) {}

	public void closeDeviceConnect() {}

	public void BondDeviceBLEDevice(JYBLEDevice device) {}

	public void startIbeacon() {}

	public void stopIbeacon() {}

	public void sendDataToBLEDevice(String deviceId, String mac, String hexData, boolean isLongConnect, boolean isManagment) {}
}
