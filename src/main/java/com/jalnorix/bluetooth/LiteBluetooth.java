/*
 * Drives the phone's Bluetooth for the lock SDK: timed LE scans, one GATT link at a time that
 * writes a packet to a lock and relays its notifications, bonding of a found lock, and commands to
 * the background service sent as app-local broadcasts. sendDataToBLEDevice keeps the bytes in
 * mPendingData and either writes at once on a ready link to the same MAC or opens a new link. The
 * GATT callbacks then discover services, turn on notifications and, once the descriptor write
 * succeeds, mark the link ready and send the pending bytes. Every listener call is posted to the
 * main thread through report.
 */
package com.jalnorix.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalnorix.bluetooth.scan.OldBLEPeriodScanCallback;
import com.jalnorix.bluetooth.scan.PeriodScanCallback;
import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JYYLSDKTools;
import com.jalnorix.sdk.JYYSDKHttpPOST;
import com.jalnorix.sdk.NetWorkUtils;
import com.jalnorix.sdk.config.LogDG;
import com.jalnorix.sdk.config.SDKConstants;
import com.jalnorix.sdk.service.BLEServiceConstants;
import com.jalnorix.sdk.service.KBBLECoreService;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE side of the SDK: scans, the GATT link that carries a command to a lock and its answer,
 * bonding, and the commands to KBBLECoreService (broadcasts on
 * BLEServiceConstants.MESSAGE_BROADCAST_FILTER, read by MessageListener).
 */
public class LiteBluetooth {
	private static final String TAG = "LiteBluetooth";
	/**
	 * A bond scan lasts ten seconds; its timeout then resumes the service's own scan.
	 */
	private static final long BOND_SCAN_MILLIS = 10 * 1000;

	private Context mContext;
	private UUID serviceUuid;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Main-looper handler used both to deliver listener calls and to time scans; each scan timeout
	 * is posted with its callback as token, so stopScan can cancel it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private JYYLBLEDeviceListener mListener;
	private PeriodScanCallback bondScanCallback;

	// the GATT link to one lock and the command waiting for it
	private BluetoothGatt mGatt;
	private String mGattMac;
	/**
	 * True only after the notification descriptor write succeeds; until then a packet waits in
	 * mPendingData.
	 */
	private boolean mLinkReady = false;
	/**
	 * When false, the lock's first answer closes the link.
	 */
	private boolean mKeepConnect = false;
	/**
	 * The id reported with write results and answers: the last one given to sendDataToBLEDevice;
	 * connect leaves it unchanged.
	 */
	private String mDeviceId;
	/**
	 * Cleared as soon as the bytes are handed to the characteristic, so each packet is written at
	 * most once.
	 */
	private byte[] mPendingData;

	/**
	 * Without a Bluetooth system service the adapter stays null; isEnabled then reports false, and
	 * scans and links fail early.
	 */
	public LiteBluetooth(Context context, UUID serviceUuid) {
		this.mContext = context;
		this.serviceUuid = serviceUuid;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
	}

	public static void startBLEService(Context context) {
		context.startService(new Intent(context, KBBLECoreService.class));
	}

	private boolean isEnabled() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/** Scans until callback's timeout, then stops and calls onScanTimeout. */
	public boolean startLeScan(final PeriodScanCallback callback) {
		// The scanner may be null while Bluetooth is off; either case returns false before any
		// timeout is posted.
		BluetoothLeScanner scanner = isEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			return false;
		}
		scanner.startScan(callback);
		// Example: a callback with a 10000 ms timeout started at uptime 5000 is stopped at uptime
		// 15000, then told onScanTimeout.
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				stopScan(callback);
				callback.onScanTimeout();
			}
		}, callback, SystemClock.uptimeMillis() + callback.getTimeoutMillis());
		return true;
	}

	@SuppressWarnings("deprecation")
	public boolean startLeScan(final OldBLEPeriodScanCallback callback) {
		// A legacy scan that fails to start returns false without posting a timeout.
		if (!isEnabled() || !mBluetoothAdapter.startLeScan(callback)) {
			return false;
		}
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				stopScan(callback);
				callback.onScanTimeout();
			}
		}, callback, SystemClock.uptimeMillis() + callback.getTimeoutMillis());
		return true;
	}

	public void stopScan(PeriodScanCallback callback) {
		mHandler.removeCallbacksAndMessages(callback);
		// a scanner refuses to stop once Bluetooth is going off; the scan ends with it
		if (isEnabled()) {
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
		}
	}

	@SuppressWarnings("deprecation")
	public void stopScan(OldBLEPeriodScanCallback callback) {
		mHandler.removeCallbacksAndMessages(callback);
		if (isEnabled()) {
			mBluetoothAdapter.stopLeScan(callback);
		}
	}

	public void setJYBLEDeviceListenerCallback(JYYLBLEDeviceListener listener) {
		mListener = listener;
	}

	public void removeDBAllBLEDevice() {
		KBBLECoreService.removeAllBLEDevice(mContext);
	}

	public void closeBLESDK() {
		closeDeviceConnect();
		sendServiceCommand(BLEServiceConstants.stopService, null);
	}

	public void restartScanBLEDevice() {
		sendServiceCommand(BLEServiceConstants.exitSuspendScan, null);
		sendServiceCommand(BLEServiceConstants.startScanBLEDevice, null);
	}

	public void stopScanBLEDevice() {
		sendServiceCommand(BLEServiceConstants.SuspendScan, null);
	}

	public void enableBluetoothIfDisabled(Activity activity, int requestCode) {
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
		}
	}

	/**
	 * Scans for locks to bond: each lock in range that is not yet the user's joins the list that
	 * getBLEDevice returns. The service's own scan pauses meanwhile.
	 */
	public boolean PeriodScanBondDevice() {
		// A bond scan already running is kept as it is: the call returns true and the timer is not
		// restarted.
		if (bondScanCallback != null) {
			return true;
		}
		bondScanCallback = new PeriodScanCallback(BOND_SCAN_MILLIS) {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				if (result.getScanRecord() != null) {
					onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
				}
			}

			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Each found lock is checked against the saved-devices preferences by id, and only
				// locks not stored there are added to the service's list of devices around.
				JYBLEDevice found = BLEDeviceEpd.BLEDeviceBroadcastUnpack(device.getAddress(), rssi, scanRecord, 1);
				if (found != null && !mContext.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE)
						.contains(found.getdeviceId())) {
					KBBLECoreService.addnewaroundBLEDevice(found);
				}
			}

			@Override
			public void onScanTimeout() {
				// Clearing the field lets the next PeriodScanBondDevice start a new scan.
				bondScanCallback = null;
				sendServiceCommand(BLEServiceConstants.exitSuspendScan, null);
			}
		};
		// The service's scan is suspended first; each way the bond scan ends, start failure,
		// timeout or stop, sends exitSuspendScan to undo it.
		sendServiceCommand(BLEServiceConstants.SuspendScan, null);
		if (startLeScan(bondScanCallback)) {
			return true;
		}
		bondScanCallback = null;
		sendServiceCommand(BLEServiceConstants.exitSuspendScan, null);
		return false;
	}

	public void stopPeriodScanBondDevice() {
		if (bondScanCallback != null) {
			stopScan(bondScanCallback);
			bondScanCallback = null;
			sendServiceCommand(BLEServiceConstants.exitSuspendScan, null);
		}
	}

	/** The user's locks in range and the new locks found for bonding. */
	@SuppressWarnings("unchecked")
	public List<JYBLEDevice> getBLEDevice() {
		// Unchecked cast: the ADeviceList entry of the service's map is taken to hold JYBLEDevice
		// objects.
		return (List<JYBLEDevice>) KBBLECoreService.getaroundBLEDevice().get("ADeviceList");
	}

	/**
	 * Opens the GATT link to a lock. A long link stays until closeDeviceConnect or another lock's
	 * link; a short one closes after the lock's next answer.
	 */
	public void connect(String mac, boolean isLongConnect) {
		// Any packet still queued for an earlier link is dropped rather than sent to this lock.
		mPendingData = null;
		mKeepConnect = isLongConnect;
		openLink(mac);
	}

	public void closeDeviceConnect() {
		// Fields are cleared before the disconnect, so a later failure callback for this gatt no
		// longer matches mGatt and linkFailed only closes it without reporting.
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		mGattMac = null;
		mLinkReady = false;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	/**
	 * Keeps the lock as the user's (manager, no time limit) and saves it to the cloud.
	 */
	public void BondDeviceBLEDevice(JYBLEDevice device) {
		if (device.getdevicename() == null) {
			device.setdevicename("KOB门禁_" + NetWorkUtils.getRandom(5));
		}
		// The device is saved locally before the upload; a JSON error skips only the upload, and
		// the listener is told of success either way.
		device.setuserpermisson("0");
		device.setstatus("0");
		device.setstarttime("0000/00/00");
		device.setendtime("0000/00/00");
		device.setnettype(SDKConstants.BLE_NET);
		KBBLECoreService.updateUserBLEDevice(mContext, device);
		try {
			JSONObject json = new JSONObject();
			json.put("name", device.getdevicename());
			json.put("id", device.getdeviceId());
			json.put("type", device.getdeviceType());
			json.put("permission", "0");
			json.put("net", SDKConstants.BLE_NET);
			// Start and end dates joined by a hyphen, the same zeroed dates set on the device
			// above.
			json.put("piroed", "0000/00/00-0000/00/00");
			json.put("state", "0");
			json.put("mac", device.getdeviceMac());
			JSONArray array = new JSONArray();
			array.put(json);
			new JYYSDKHttpPOST(mContext).BondupdateuserDeviceApi("insert", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String deviceId = device.getdeviceId();
		report(new Runnable() {
			@Override
			public void run() {
				mListener.didBondBLEDeviceSuccess(deviceId);
			}
		});
	}

	/** Starts induction opening: the service advertises and answers the locks' requests. */
	public void startIbeacon() {
		// Induction is marked on before the service is told to start, with the user id as the
		// command's value.
		JYYLSDKDevelop develop = new JYYLSDKDevelop(mContext);
		develop.setInductionState(true);
		sendServiceCommand(BLEServiceConstants.startIbeancon, develop.getuserId());
	}

	public void stopIbeacon() {
		sendServiceCommand(BLEServiceConstants.stopIbeancon, null);
	}

	/**
	 * Writes one packet (hex as BLEDeviceEpd builds it) to the lock over GATT and reports its
	 * answer. The link closes after the answer unless isLongConnect or isManagment (a managing
	 * session, e.g. adding cards, where the lock goes on answering).
	 */
	public void sendDataToBLEDevice(String deviceId, String mac, String hexData, boolean isLongConnect, boolean isManagment) {
		mDeviceId = deviceId;
		mPendingData = BLEDeviceEpd.hexBytes(hexData);
		mKeepConnect = isLongConnect || isManagment;
		// Same MAC with an open link: write now if ready, otherwise the bytes wait for
		// onDescriptorWrite. Another MAC or no link opens a new link, closing the old one.
		if (mGatt != null && mac.equals(mGattMac)) {
			if (mLinkReady) {
				writePending();
			}
		} else {
			openLink(mac);
		}
	}

	private void openLink(final String mac) {
		// Only one link exists at a time, so the previous one is closed before connecting.
		closeDeviceConnect();
		if (!isEnabled()) {
			report(new Runnable() {
				@Override
				public void run() {
					mListener.didBLEConnectFail(mac);
				}
			});
			return;
		}
		mGattMac = mac;
		// autoConnect false asks for a direct connection; the outcome arrives in
		// onConnectionStateChange.
		mGatt = mBluetoothAdapter.getRemoteDevice(mac).connectGatt(mContext, false, gattCallback);
	}

	private void writePending() {
		// Nothing queued, or the link was closed in the meantime.
		if (mPendingData == null || mGatt == null) {
			return;
		}
		// Runs only on a link that onServicesDiscovered checked, so the service and write
		// characteristic are known to exist.
		BluetoothGattCharacteristic write = mGatt.getService(serviceUuid).getCharacteristic(SDKUitls.UUID_CHARWRITE);
		write.setValue(mPendingData);
		mPendingData = null;
		// A refused write is reported as a write failure; the bytes are already cleared, so it is
		// not retried.
		if (!mGatt.writeCharacteristic(write)) {
			final String deviceId = mDeviceId;
			report(new Runnable() {
				@Override
				public void run() {
					mListener.didBLEWriteFail(deviceId);
				}
			});
		}
	}

	private void linkFailed(BluetoothGatt gatt) {
		// A callback from a link already replaced or closed only releases that gatt.
		if (gatt != mGatt) {
			gatt.close();
			return;
		}
		final String mac = mGattMac;
		final String deviceId = mDeviceId;
		// A packet that never went out is reported as a write failure before the connect failure.
		final boolean unsent = mPendingData != null;
		mPendingData = null;
		closeDeviceConnect();
		report(new Runnable() {
			@Override
			public void run() {
				if (unsent) {
					mListener.didBLEWriteFail(deviceId);
				}
				mListener.didBLEConnectFail(mac);
			}
		});
	}

	/** Listener calls run on the main thread. */
	private void report(final Runnable call) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the post runs, so calls queued before it was removed
				// are dropped.
				if (mListener != null) {
					call.run();
				}
			}
		});
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogDG.d(TAG, "connection " + status + "->" + newState);
			// Any other status or state, including a live link dropping, tears the link down and
			// reports a connect failure.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				if (!gatt.discoverServices()) {
					linkFailed(gatt);
				}
			} else {
				linkFailed(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(serviceUuid);
			BluetoothGattCharacteristic read = service == null ? null : service.getCharacteristic(SDKUitls.UUID_CHARREAD);
			// The link is usable only if the service, both characteristics and the notification
			// descriptor exist and local notification can be enabled.
			if (status != BluetoothGatt.GATT_SUCCESS || read == null
					|| service.getCharacteristic(SDKUitls.UUID_CHARWRITE) == null
					|| read.getDescriptor(SDKUitls.UUID_DESCRIPTOR) == null
					|| !gatt.setCharacteristicNotification(read, true)) {
				linkFailed(gatt);
				return;
			}
			BluetoothGattDescriptor descriptor = read.getDescriptor(SDKUitls.UUID_DESCRIPTOR);
			// Writing this descriptor turns notifications on at the lock; its completion in
			// onDescriptorWrite is when the link counts as ready.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!gatt.writeDescriptor(descriptor)) {
				linkFailed(gatt);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				linkFailed(gatt);
				return;
			}
			mLinkReady = true;
			final String mac = mGattMac;
			report(new Runnable() {
				@Override
				public void run() {
					mListener.didBLEConnectSuccess(mac);
				}
			});
			// The pending packet goes only now, after notifications are on, so the lock's answer
			// cannot arrive before the phone listens.
			writePending();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			// deviceId is read now, so a later send cannot change which id this result is reported
			// for.
			final String deviceId = mDeviceId;
			report(new Runnable() {
				@Override
				public void run() {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						mListener.didBLEWriteSuccess(deviceId);
					} else {
						mListener.didBLEWriteFail(deviceId);
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			onAnswer(value);
		}

		// Older form of the notification callback; both forms feed onAnswer.
		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onAnswer(characteristic.getValue());
		}

		private void onAnswer(byte[] value) {
			final String deviceId = mDeviceId;
			final String hexData = JYYLSDKTools.BTbytesToHexString(value);
			report(new Runnable() {
				@Override
				public void run() {
					mListener.didBLEReciveData(deviceId, hexData);
				}
			});
			// A short link closes after its first notification, so further answers from the lock
			// are not received.
			if (!mKeepConnect) {
				closeDeviceConnect();
			}
		}
	};

	/** A command to KBBLECoreService, the way M2MClient talks to KBLanDeviceService. */
	private void sendServiceCommand(int type, String value) {
		Intent intent = new Intent(BLEServiceConstants.MESSAGE_BROADCAST_FILTER);
		// setPackage limits delivery to this app's own receivers, which read the type and value
		// extras.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("value", value);
		mContext.sendBroadcast(intent);
	}
}
