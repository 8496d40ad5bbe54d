package com.jalnorix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a BLE lock (a device, not rebuilt), on Robolectric's Bluetooth shadows, which carry
 * the radio. The lock
 * - advertises its id ("KB01;123456") as manufacturer data to every running scan;
 * - takes the phone's GATT connection (a moment later, as a radio does) and offers the UART
 *   service: write 6e400002, notify 6e400003 with its descriptor 00002902;
 * - answers each frame written to it with a notification: FE, the frame's command, 00 (done),
 *   00, 10 (from a lock), its id;
 * - asks the phone's induction GATT server to open: FE 10 00 00 10, its id, 00, 120 + RSSI (dBm), 00 00.
 */
public class BleLockStandIn {
	private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final byte[] id;
	public final BluetoothDevice device;
	/** The phone's latest link to this lock. */
	public BluetoothGatt gatt;

	public BleLockStandIn(BluetoothAdapter adapter, String id, String mac) {
		this.id = id.getBytes(StandardCharsets.US_ASCII);
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	public void advertise(BluetoothLeScanner scanner, int rssi) {
		byte[] record = new byte[5 + id.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (id.length + 1);
		record[4] = (byte) 0xFF;
		System.arraycopy(id, 0, record, 5, id.length);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
				SystemClock.elapsedRealtimeNanos());
		for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
			scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** Sends the induction request; returns the phone's answer (its notify characteristic). */
	public byte[] askToOpen(BluetoothGattServer server, int rssi) {
		byte[] request = new byte[20];
		request[0] = (byte) 0xFE;
		request[1] = 0x10;
		request[4] = 0x10;
		System.arraycopy(id, 0, request, 5, id.length);
		request[17] = (byte) (120 + rssi);
		BluetoothGattService service = server.getService(SERVICE);
		shadowOf(server).notifyConnection(device);
		shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, service.getCharacteristic(WRITE), false,
				true, 0, request);
		return service.getCharacteristic(NOTIFY).getValue();
	}

	private void accept(BluetoothGatt link) {
		gatt = link;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		shadowOf(link).addDiscoverableService(service);
		shadowOf(link).allowCharacteristicNotification(notify);
		final BluetoothGattCallback phone = shadowOf(link).getGattCallback();
		final Handler radio = new Handler(Looper.getMainLooper());
		// the phone's callback, with this lock's answer after every write
		shadowOf(link).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				phone.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] answer = new byte[5 + id.length];
				answer[0] = (byte) 0xFE;
				answer[1] = c.getValue()[1];
				answer[4] = 0x10;
				System.arraycopy(id, 0, answer, 5, id.length);
				phone.onCharacteristicWrite(g, c, status);
				radio.post(() -> phone.onCharacteristicChanged(g, notify, answer));
			}
		});
		radio.post(() -> shadowOf(link).notifyConnection(device.getAddress()));
	}
}
