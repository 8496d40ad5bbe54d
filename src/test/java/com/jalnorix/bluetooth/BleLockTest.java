/*
 * Exercises the SDK's BLE lock features on Robolectric's Bluetooth shadows. It covers scanning for
 * the user's locks, scanning for new locks to bond, opening and password checks, management
 * commands, and induction, where the phone answers a lock's request to open. Before each test a
 * user is logged in, the SDK's other instances are set up, the adapter is enabled, and a listener
 * appends each callback to heard. After each test the SDK's BLE part is closed and the main looper
 * is idled. Packets are compared as hex strings: written() reads the last bytes written to a
 * lock's GATT, and askToOpen returns the phone's answer.
 */
package com.jalnorix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import com.jalnorix.sdk.FreshStart;
import com.jalnorix.sdk.JYYLSDKTools;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.config.SDKConstants.AccessControllerApplictionConstants;
import com.jalnorix.sdk.service.KBBLECoreService;
import com.jalnorix.standin.BleLockStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** BLE locks through the SDK's calls, with a lock stand-in on Robolectric's radio. */
@RunWith(RobolectricTestRunner.class)
public class BleLockTest {
	/**
	 * The user id as hex bytes, the form it takes at the end of packets.
	 */
	private static final String U = "31 33 38 30 30 31 33 38 30 30 30"; // user 13800138000
	/**
	 * Shared by the lock and by every record that device() builds, so records and the lock match
	 * by address.
	 */
	private static final String MAC = "A0:20:A6:12:34:56";
	private Application app;
	private JalnoRixSDK sdk;
	private BluetoothAdapter adapter;
	private KBBLECoreService service;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void loggedInWithBluetoothOn() throws Exception {
		FreshStart.start();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE).edit()
				.putString("userId", "13800138000").putBoolean("userlogined", true).commit();
		// Comes after the commit, so anything it reads from preferences already holds the
		// logged-in user.
		JalnoRixSDK.initoherInstans();
		sdk = JalnoRixSDK.sharedInstance();
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter.enable();
		// Only three callbacks are recorded; heard keeps them in arrival order, and several
		// assertions compare that order exactly.
		sdk.setJYBLEDeviceListenerCallback(new JYYLBLEDeviceListener() {
			public void didBLEConnectSuccess(String mac) { heard.add("connected"); }
			public void didBLEReciveData(String id, String hex) { heard.add(id + ": " + hex); }
			public void didBondBLEDeviceSuccess(String id) { heard.add("bonded " + id); }
		});
	}

	@After
	public void stopService() {
		// Closing the BLE part and then idling the looper lets queued close work run before the
		// next test starts.
		sdk.getLiteBlueToothInstants().closeBLESDK();
		ShadowLooper.idleMainLooper();
	}

	private void startService() {
		service = Robolectric.buildService(KBBLECoreService.class).create().get();
	}

	/**
	 * Builds a lock record at MAC named Front door; type, status and permission are passed as
	 * strings, and both dates stay 0000/00/00 unless a test changes them.
	 */
	private static JYBLEDevice device(String id, String type, String status, String permission) {
		JYBLEDevice device = new JYBLEDevice();
		device.setdeviceId(id);
		device.setdeviceMac(MAC);
		device.setdevicename("Front door");
		device.setdeviceType(type);
		device.setstatus(status);
		device.setuserpermisson(permission);
		device.setstarttime("0000/00/00");
		device.setendtime("0000/00/00");
		return device;
	}

	private static String written(BleLockStandIn lock) {
		// Idles the main looper first, so a write queued there has reached the GATT before its
		// bytes are read.
		ShadowLooper.idleMainLooper();
		return JYYLSDKTools.BTbytesToHexString(shadowOf(lock.gatt).getLatestWrittenBytes());
	}

	private List<ScanCallback> scans(BluetoothLeScanner scanner) {
		List<ScanCallback> callbacks = new ArrayList<>();
		// Collects the callback of each active scan; callback identity is what tells the service's
		// scan apart from a bond scan.
		shadowOf(scanner).getActiveScans().forEach(scan -> callbacks.add(scan.scanCallback()));
		return callbacks;
	}

	@Test
	public void scanListsTheUsersLocksInRange() {
		// The record is stored before the service starts, so that the scan knows this user's lock.
		KBBLECoreService.updateUserBLEDevice(app, device("KB01;BA123456", "1", "0", "1"));
		startService();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Creating the service starts exactly one scan.
		assertEquals(1, scans(scanner).size());
		// Three locks advertise: one at the stored MAC, one at another MAC, and one with a
		// different id prefix; only the first must reach the list, under the stored name.
		new BleLockStandIn(adapter, "KB01;123456", MAC).advertise(scanner, -50);
		new BleLockStandIn(adapter, "KB01;654321", "A0:20:A6:65:43:21").advertise(scanner, -50);
		new BleLockStandIn(adapter, "XY01;123456", "A0:20:A6:00:00:01").advertise(scanner, -50);
		List<JYBLEDevice> list = sdk.getBLEDeviceList();
		assertEquals(1, list.size());
		assertEquals("Front door", list.get(0).getdevicename());
		// Stopping must leave no scan, and restarting must bring back exactly one.
		sdk.stopScanBLEDevice();
		ShadowLooper.idleMainLooper();
		assertTrue(scans(scanner).isEmpty());
		sdk.restartScandBLEDevice();
		ShadowLooper.idleMainLooper();
		assertEquals(1, scans(scanner).size());
		sdk.stopScanBLEDevice();
		ShadowLooper.idleMainLooper();

		// Bluetooth going off empties the list; back on, the service scans again
		adapter.disable();
		// The list must already be empty on the turning-off state, before the adapter reports off.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(sdk.getBLEDeviceList().isEmpty());
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// With Bluetooth off, the given activity must be asked to start the system's enable
		// request.
		sdk.enableBluetoothIfDisabled(screen, 7);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		adapter.enable();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		ShadowLooper.idleMainLooper();
		// On STATE_ON the service scans again, and a fresh advertisement refills the list.
		assertEquals(1, scans(scanner).size());
		new BleLockStandIn(adapter, "KB01;123456", MAC).advertise(scanner, -50);
		assertEquals(1, sdk.getBLEDeviceList().size());

		// stopped by the system, the service ends its scan and the scan's timer
		Timer timer = ReflectionHelpers.getField(service, "ScanTimer");
		service.onDestroy();
		assertTrue(scans(scanner).isEmpty());
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void bondScanFindsANewLockAndBondingKeepsIt() {
		startService();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Kept so that it can be told apart from the bond scan.
		ScanCallback serviceScan = scans(scanner).get(0);
		// PeriodScanBondDevice returns true and runs its own scan in place of the service's.
		assertTrue(sdk.PeriodScanBondDevice());
		ShadowLooper.idleMainLooper();
		assertFalse(scans(scanner).contains(serviceScan)); // the service's scan pauses meanwhile
		// The lock advertises KB02;123456 but must be listed as KB02;BR123456 with type 2.
		new BleLockStandIn(adapter, "KB02;123456", MAC).advertise(scanner, -60);
		JYBLEDevice found = sdk.getBLEDeviceList().get(0);
		assertEquals("KB02;BR123456", found.getdeviceId());
		assertEquals("2", found.getdeviceType());

		// Bonding reports through the listener and saves a set of strings under the lock id in a
		// separate preference file.
		found.bondBLEDevice();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("bonded KB02;BR123456"), heard);
		assertTrue(app.getSharedPreferences("kobsdkcommeshareperfsbledevicetemp", Context.MODE_PRIVATE)
				.getStringSet("KB02;BR123456", null).containsAll(Arrays.asList("$@!P$@!,0", "$@!M$@!," + MAC)));

		// After the bond scan stops, one scan runs again, but with a new callback rather than the
		// service's original one.
		sdk.stopPeriodScanBondDevice();
		ShadowLooper.idleMainLooper();
		assertEquals(1, scans(scanner).size());
		assertFalse(scans(scanner).contains(serviceScan));
	}

	@Test
	public void openLockWritesTheOpenPacketAndReportsTheAnswer() {
		BleLockStandIn lock = new BleLockStandIn(adapter, "KB01;123456", MAC);
		JYBLEDevice door = device("KB01;BA123456", "1", "0", "1");
		// With permission 1 the open returns 0, writes the packet ending in the user bytes, hears
		// connected and then the lock's reply, and closes the link.
		assertEquals(0, door.controlOpenLock());
		assertEquals("FE 01 00 00 20 " + U, written(lock));
		assertEquals(Arrays.asList("connected", "KB01;BA123456: FE 01 00 00 10 4B 42 30 31 3B 31 32 33 34 35 36"), heard);
		assertTrue(shadowOf(lock.gatt).isClosed());

		door.setuserpermisson("0");
		// Permission 0 still writes a packet, with the third byte 01 instead of 00, but returns 3.
		assertEquals(3, door.controlOpenLock());
		assertEquals("FE 01 01 00 20 " + U, written(lock));

		JYBLEDevice reader = device("KB02;BR123456", "2", "0", "1");
		reader.setstarttime("");
		// A type 2 record with an empty start time returns 4, yet the GATT count rising to 2 shows
		// that a link was still opened; once the start time is set, the open returns 0.
		assertEquals(4, reader.controlOpenLock());
		assertEquals(2, shadowOf(lock.device).getBluetoothGatts().size());
		reader.setstarttime("88776655");
		assertEquals(0, reader.controlOpenLock());
		assertEquals("FE 01 02 00 20 38 38 37 37 36 36 35 35", written(lock));

		// A link opened with BLEDeviceConnect stays open until closeBLEDeviceConnect closes it.
		sdk.BLEDeviceConnect(MAC, false);
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(lock.gatt).isClosed());
		sdk.closeBLEDeviceConnect();
		assertTrue(shadowOf(lock.gatt).isClosed());
	}

	@Test
	public void passwordCheckWritesTheAuthPacketUnlessRefused() {
		BleLockStandIn lock = new BleLockStandIn(adapter, "KB01;123456", MAC);
		JYBLEDevice door = device("KB01;BA123456", "1", "0", "0");
		// Permission 0 still lets the password check write its packet, which returns 3; the packet
		// ends in the first 26 characters of U, which are nine bytes.
		assertEquals(3, door.AuthenticationLinkDevice("123456"));
		assertEquals("FE 04 06 00 20 31 32 33 34 35 36 " + U.substring(0, 26), written(lock));
		// Entry 0 is connected, so entry 1 is the lock's reply.
		assertEquals("KB01;BA123456: FE 04 00 00 10 4B 42 30 31 3B 31 32 33 34 35 36", heard.get(1));

		// disabled, expired, not yet valid, no permission record: nothing goes to the lock
		String[][] refused = {{"1", "1", "", ""}, {"0", "1", "", "2000/01/01"}, {"0", "1", "2999/01/01", ""},
				{"0", null, "", ""}};
		// Each refused case must give the same code from AuthenticationLinkDevice and from
		// controlOpenLock.
		int[] codes = {1, 2, 5, 4};
		for (int i = 0; i < refused.length; i++) {
			door.setstatus(refused[i][0]);
			door.setuserpermisson(refused[i][1]);
			door.setstarttime(refused[i][2]);
			door.setendtime(refused[i][3]);
			assertEquals(codes[i], door.AuthenticationLinkDevice("123456"));
			assertEquals(codes[i], door.controlOpenLock());
		}
		ShadowLooper.idleMainLooper();
		// Still one GATT after the loop, so none of the refused calls opened a link.
		assertEquals(1, shadowOf(lock.device).getBluetoothGatts().size());
	}

	@Test
	public void managementCommandsWriteTheirPackets() {
		BleLockStandIn lock = new BleLockStandIn(adapter, "KB01;123456", MAC);
		JYBLEDevice door = device("KB01;BA123456", "1", "0", "0");
		// Each row holds a command, its argument and the exact packet expected; the loop checks
		// every write in that order.
		Object[][] commands = {
				{AccessControllerApplictionConstants.ADDUSERCARD, "", "FE 05 00 00 20"},
				{AccessControllerApplictionConstants.DELETUSERBYUSERNUMBER, "1000", "FE 06 03 E8 20"},
				{AccessControllerApplictionConstants.DELETUSERCARD, "", "FE 07 00 00 20"},
				{AccessControllerApplictionConstants.ADDUSERPASSWORD, "1234", "FE 08 00 00 20 31 32 33 34"},
				{AccessControllerApplictionConstants.EXIT_ANY_MODE, "", "FE 09 00 00 20"},
				{AccessControllerApplictionConstants.GET_DEVICE_CONFIG, "", "FE 0A 00 00 20"},
				{AccessControllerApplictionConstants.SET_DEVICE_CONFIG_DELAY, "300", "FE 0B 2C 00 20"},
				{AccessControllerApplictionConstants.SET_DEVICE_CONFIG_MG, "9876", "FE 0C 00 00 20 39 38 37 36"},
				{AccessControllerApplictionConstants.SET_DEVICE_CONFIG_CLEAR, "", "FE 0D 00 00 20"},
				{AccessControllerApplictionConstants.TRANSMIT_COPY_DATA, "", "FE 0E 00 00 20"},
				{AccessControllerApplictionConstants.COPY_DATA, "[{\"type\":\"1\",\"id\":\"1000\"},{\"type\":\"2\",\"id\":\"7\"}]",
						"FE 0F 01 02 20 03 E8 00 07"}};
		for (Object[] command : commands) {
			door.AccessControllerAppliction_Managment((AccessControllerApplictionConstants) command[0], (String) command[1]);
			assertEquals(command[2], written(lock));
		}
		// one managing link carries them all, each answered
		assertEquals(1, shadowOf(lock.device).getBluetoothGatts().size());
		// One connected event plus one reply for each command.
		assertEquals(1 + commands.length, heard.size());

		// no packet for a user number over 6000, nor for deleting passwords (no such command)
		door.AccessControllerAppliction_Managment(AccessControllerApplictionConstants.DELETUSERBYUSERNUMBER, "6001");
		door.AccessControllerAppliction_Managment(AccessControllerApplictionConstants.DELETUSERPASSWORD, "");
		// The last packet written is still the COPY_DATA one, and no reply has been added.
		assertEquals("FE 0F 01 02 20 03 E8 00 07", written(lock));
		assertEquals(1 + commands.length, heard.size());
	}

	@Test
	public void inductionAnswersTheLocksRequests() {
		startService();
		JYBLEDevice door = device("KB01;BA123456", "1", "0", "1");
		// The record is stored so that the service knows this lock when the lock asks.
		KBBLECoreService.updateUserBLEDevice(app, door);
		BleLockStandIn lock = new BleLockStandIn(adapter, "KB01;123456", MAC);
		// setInduction writes directly to the lock and returns 0.
		assertEquals(0, door.setInduction("1"));
		assertEquals("FE 03 01 00 20 " + U, written(lock));

		sdk.startInductionfunction();
		ShadowLooper.idleMainLooper();
		assertTrue(sdk.getpInductionfunction());
		// Starting induction makes exactly one advertisement request.
		assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
		// The server is read by reflection so that the lock can send its request to it.
		BluetoothGattServer server = ReflectionHelpers.getField(service, "bluetoothGattServer");
		// The known lock, asking at -50, gets the open packet padded with four zero bytes, and a
		// notice naming the lock.
		assertEquals("FE 01 00 00 20 " + U + " 00 00 00 00", JYYLSDKTools.BTbytesToHexString(lock.askToOpen(server, -50)));
		assertEquals("[Front door]开锁成功!", lastNotice());

		BleLockStandIn stranger = new BleLockStandIn(adapter, "KB01;999999", "A0:20:A6:99:99:99");
		// An unknown lock, the known lock at -70, and a device using the lock's id at another MAC
		// all get the FE 02 packet instead; the first two also post the no-permission and too-far
		// notices.
		assertEquals("FE 02 00 00 20 " + U + " 00 00 00 00", JYYLSDKTools.BTbytesToHexString(stranger.askToOpen(server, -50)));
		assertEquals("您还无此门禁的开门权限!", lastNotice());
		assertEquals("FE 02 00 00 20 " + U + " 00 00 00 00", JYYLSDKTools.BTbytesToHexString(lock.askToOpen(server, -70)));
		assertEquals("有人按门铃,手机距离门禁机过远!", lastNotice());
		// another device giving this lock's id is not the lock: no open packet
		BleLockStandIn other = new BleLockStandIn(adapter, "KB01;123456", "A0:20:A6:99:99:98");
		assertEquals("FE 02 00 00 20 " + U + " 00 00 00 00", JYYLSDKTools.BTbytesToHexString(other.askToOpen(server, -50)));

		// started again, it serves on a new GATT server and closes the old one
		sdk.startInductionfunction();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(server).isClosed());
		server = ReflectionHelpers.getField(service, "bluetoothGattServer");

		// Stopping clears the flag, ends the advertisement and closes the current server.
		sdk.stopInductionfunction();
		ShadowLooper.idleMainLooper();
		assertFalse(sdk.getpInductionfunction());
		assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
		assertTrue(shadowOf(server).isClosed());
	}

	/**
	 * Text of the most recently posted notification; with none posted, get throws
	 * IndexOutOfBoundsException.
	 */
	private String lastNotice() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
	}
}
