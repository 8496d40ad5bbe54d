/*
 * Exercises the SDK's account, device, share, message and device-user calls against a
 * LockCloudServer that each test starts and stops. Every JYYUserListener callback is caught by a
 * dynamic proxy and recorded as a string in events. The private await helper idles the main looper
 * until a matching entry appears, so each SDK call is followed by the callback it must produce
 * before the next step runs. Some tests delete the SQLite database or switch accounts, to check
 * that data comes back from the cloud rather than from local storage.
 */
package com.jalnorix.sdk;

import static com.jalnorix.sdk.FreshStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.jalnorix.sdk.config.SDKConstants;
import com.jalnorix.sdk.service.KBLanDeviceService;
import com.jalnorix.sdk.service.LanServiceConstants;
import com.jalnorix.sdk.service.M2MConstants;
import com.lockcloud.stub.LockCloudServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's cloud calls against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
	/**
	 * Two phone numbers used as accounts; B is always registered before A, so A is the last
	 * account logged in after twoUsersAndALock.
	 */
	private static final String A = "13800000011", B = "13800000022";
	/**
	 * Each entry is the callback name plus Arrays.toString of its arguments, e.g.
	 * "onLoginSuccess[13800000011]"; a callback with no arguments is recorded as its bare name.
	 */
	private final List<String> events = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();
	private LockCloudServer cloud;
	private JalnoRixSDK sdk;

	@Before
	public void start() throws Exception {
		// The SDK's static state is reset before the cloud and the shared instance are set up, so
		// nothing from an earlier test reaches this one.
		FreshStart.start();
		cloud = new LockCloudServer().start();
		sdk = JalnoRixSDK.sharedInstance();
		// The proxy records every listener method call and returns null.
		sdk.setJYYUserListenerCallback((JYYUserListener) Proxy.newProxyInstance(JYYUserListener.class.getClassLoader(),
				new Class<?>[] { JYYUserListener.class }, (proxy, m, args) -> {
					events.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	/** Waits for the listener call that starts with event, and takes it. */
	private void await(String event) throws InterruptedException {
		// removeIf drops every entry with this prefix, not just the first, so two identical
		// callbacks that arrived together count as one.
		FreshStart.await(() -> events.removeIf(e -> e.startsWith(event)));
	}

	/**
	 * The code is read from the cloud only after the success callback, so the code for this phone
	 * has been issued by then; the new account then logs in.
	 */
	private void signUp(String phone, String password) throws Exception {
		sdk.getSMScodeforRegister("86", phone);
		await("onGetRegisterSMScodeSuccess");
		sdk.userRegisterApi(phone, password, cloud.lastCode(phone));
		await("onRegisterUserSuccess");
		logIn(phone, password);
	}

	private void logIn(String phone, String password) throws Exception {
		sdk.userLoginApi(phone, password);
		// The trailing "]" makes this match only a call whose only argument prints as this phone,
		// so a success for another account does not end the wait.
		await("onLoginSuccess[" + phone + "]");
		sdk.LoginCompleteInit();
	}

	/**
	 * Builds a one-element device array. The period in "piroed" is split at the dash into start
	 * and end, e.g. "2024/01/01 08:00-2030/12/31 18:00" gives start "2024/01/01 08:00" and end
	 * "2030/12/31 18:00". Every lock gets the same mac.
	 */
	private static JSONArray lock(String id, String net, String period) throws Exception {
		return new JSONArray().put(new JSONObject().put("name", "门" + id).put("id", id).put("type", "1")
				.put("permission", "0").put("net", net).put("piroed", period).put("state", "0").put("mac", "C0:00:00:00:00:01"));
	}

	/** B and A registered, A logged in with lock L1. */
	private void twoUsersAndALock() throws Exception {
		signUp(B, "pb");
		signUp(A, "pa");
		// The insert runs as A, the account logged in last.
		sdk.updateuserDeviceApi("insert", lock("L1", SDKConstants.BLE_NET, "0000/00/00-0000/00/00"));
		await("onUpdateDeviceSuccess[insert]");
	}

	@Test
	public void accountCodesAndPassword() throws Exception {
		sdk.getSMScodeforReset("86", A, SDKConstants.productId);
		// Before registration, a reset code for A fails with code 10005.
		await("onGetResetSMScodeFail[10005, phone not registered]");
		signUp(A, "old");
		sdk.getSMScodeforReset("86", A, SDKConstants.productId);
		await("onGetResetSMScodeSuccess");
		sdk.resetUserPasswordApi(A, "new", cloud.lastCode(A), SDKConstants.productId);
		await("onResetPasswordSuccess");
		sdk.userLoginApi(A, "old");
		// Only the code is pinned; the message after it may vary.
		await("onLoginFail[10001");
		logIn(A, "new");
	}

	/** The LAN service reports a Wi-Fi lock bonded over SoftAP; the SDK saves it to the cloud. */
	private void bonded(String id) throws Exception {
		// The M2M client is obtained before the bond broadcast is sent to this app's package.
		sdk.getm2mclientInstants();
		app.sendBroadcast(new Intent(M2MConstants.DEVICE_BROADCAST_FILTER).setPackage(app.getPackageName())
				.putExtra("type", M2MConstants.SCAN_BOND_DEVICE_SUCCESS).putExtra("deviceId", id));
		await("onUpdateDeviceSuccess[insert]");
	}

	@Test
	public void aSecondBondSavesOnlyTheNewLock() throws Exception {
		signUp(A, "pa");
		bonded("W1");
		sdk.updateuserDeviceApi("delete", lock("W1", SDKConstants.WIFI_NET, ""));
		await("onUpdateDeviceSuccess[delete]");
		bonded("W2");
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		// Only W2 remains, so the second bond did not add the deleted W1 back.
		assertEquals(1, sdk.getSQLUserDeviceList().size());
		assertEquals("W2", sdk.getSQLUserDeviceList().get(0).getDeviceId());
	}

	@Test
	public void deviceListIsStoredAndHandedOn() throws Exception {
		signUp(A, "pa");
		bonded("W1");
		sdk.updateuserDeviceApi("insert", lock("B1", SDKConstants.BLE_NET, "2024/01/01 08:00-2030/12/31 18:00"));
		await("onUpdateDeviceSuccess[insert]");
		// Deleting the database makes the refresh rebuild the list from the cloud alone.
		app.deleteDatabase(SDKConstants.SQLLITE_NAME);
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		List<JYYLALLDevice> devices = sdk.getSQLUserDeviceList();
		assertEquals(2, devices.size());
		// B1 is listed first although W1 was added earlier.
		assertEquals("2024/01/01 08:00", devices.get(0).getStarttime());
		assertEquals("2030/12/31 18:00", devices.get(0).getEndtime());
		assertEquals("W1", devices.get(1).getDeviceId());
		assertEquals(SDKConstants.WIFI_NET, devices.get(1).getNetType());
		// Each lock is also kept in a preference file chosen by its net type: Wi-Fi locks in one,
		// BLE locks in the other.
		assertTrue(app.getSharedPreferences(SDKConstants.JYYLSDKWIFIDEVICE, Context.MODE_PRIVATE).contains("W1"));
		assertTrue(app.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE).contains("B1"));
		// Uploading a full list holding only B2 replaces the stored list: after the refresh B1 is
		// gone from both the list and the BLE preferences.
		sdk.UpLoadAllDeviceApi(lock("B2", SDKConstants.BLE_NET, "-").toString(), new JYYSDKHttpPOST.CallbackListener() {
			public void onSuccess(String result) { events.add("uploaded"); }
			public void onFail(int code, String msg) {}
		});
		await("uploaded");
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		assertEquals("B2", sdk.getSQLUserDeviceList().get(0).getDeviceId());
		assertEquals(1, sdk.getSQLUserDeviceList().size());
		assertFalse(app.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE).contains("B1"));
		sdk.updateuserDeviceApi("delete", lock("B2", SDKConstants.BLE_NET, ""));
		await("onUpdateDeviceSuccess[delete]");
		// Deleting the last BLE lock leaves the BLE preference file empty.
		assertTrue(app.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void sharesAreStoredAndContactsMatched() throws Exception {
		twoUsersAndALock();
		// The last argument picks the kind of share: 0 yields PUSHKEY, 1 PUSHBLACKLIST and 3
		// CLEARSHARELIST, as the awaited callbacks show.
		sdk.shareDevicesToUsers("[\"L1\"]", "[\"" + B + "\"]", "2024/01/01", "2030/01/01", 0);
		await("onPushSuccess[PUSHKEY]");
		sdk.refrashuserShareApi();
		await("onRefrashShareSuccess");
		List<JYYLUserShare> shares = sdk.getUserShareList(B);
		assertEquals("L1", shares.get(0).getDeviceId());
		assertEquals("2030/01/01", shares.get(0).getEndtime());
		// The catalog counts shares per receiving user: one lock shared to B.
		assertEquals("[{count=1, userId=" + B + "}]", sdk.getUserShareCatalog().toString());
		MatchContacts known = new MatchContacts(), unknown = new MatchContacts();
		known.setPhone(B);
		unknown.setPhone("13900000000");
		// Matching sets the registered flag on the MatchContacts objects passed in.
		sdk.matchContactsApi(Arrays.asList(known, unknown));
		await("onMatchContactsSuccess");
		assertTrue(known.getRegistered());
		assertFalse(unknown.getRegistered());

		// the receiver keeps the shared lock with its period until the share is withdrawn
		sdk.shareDevicesToUsers("[\"L1\"]", "[\"" + B + "\"]", "2026/12/1", "2027/01/31 18:00", 0);
		await("onPushSuccess[PUSHKEY]");
		logIn(B, "pb");
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		// The dates come back exactly as sent; "2026/12/1" is not padded to "2026/12/01".
		assertEquals("2026/12/1", sdk.getSQLUserDeviceList().get(0).getStarttime());
		assertEquals("2027/01/31 18:00", sdk.getSQLUserDeviceList().get(0).getEndtime());
		// A logs in again before withdrawing the share.
		logIn(A, "pa");
		sdk.shareDevicesToUsers("[\"L1\"]", "[\"" + B + "\"]", "", "", 3);
		await("onPushSuccess[CLEARSHARELIST]");
		logIn(B, "pb");
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		// After the withdrawal B keeps neither the lock nor its entry in the BLE preferences.
		assertTrue(sdk.getSQLUserDeviceList().isEmpty());
		assertFalse(app.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE).contains("L1"));
	}

	@Test
	public void handOverGivesManagement() throws Exception {
		twoUsersAndALock();
		sdk.handOverDevicePermission("13900000000", "[\"L1\"]");
		// A number that is not registered is refused with code 10007.
		await("onHandOverFail[10007");
		sdk.handOverDevicePermission(B, "[\"L1\"]");
		await("onHandOverSuccess");
		logIn(B, "pb");
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		// B now holds L1 with permission "0", the value A's own lock was inserted with.
		assertEquals("0", sdk.getSQLUserDeviceList().get(0).getPermission());
		sdk.refrashuserMessageApi();
		await("onRefrashMessageSuccess");
		// The hand-over leaves a message from A in B's MG_MESSAGE list.
		assertEquals(A, sdk.getuserMessageApi(SDKConstants.MG_MESSAGE).get(0).getMsgSender());
	}

	@Test
	public void messagesAreStoredCountedAndFlagged() throws Exception {
		twoUsersAndALock();
		sdk.shareDevicesToUsers("[\"L1\"]", "[\"" + B + "\"]", "", "", 0);
		await("onPushSuccess[PUSHKEY]");
		sdk.shareDevicesToUsers("[\"L1\"]", "[\"" + B + "\"]", "", "", 1);
		await("onPushSuccess[PUSHBLACKLIST]");
		logIn(B, "pb");
		sdk.refrashuserMessageApi();
		await("onRefrashMessageSuccess");
		// Both shares reach B as notices, not as messages, and both count as unread.
		assertEquals(A, sdk.getuserMessageApi(SDKConstants.MG_NOCTION).get(0).getMsgSender());
		assertEquals(0, sdk.getuserMessageApi(SDKConstants.MG_MESSAGE).size());
		assertEquals(2, sdk.getunReadMessageSum(SDKConstants.ALL_MESSAGE));
		sdk.updateMsgStatus(SDKConstants.MG_NOCTION, 1);
		sdk.refrashuserMessageApi();
		await("onRefrashMessageSuccess");
		// The read flag set before the refresh survives it: two notices remain, none unread.
		assertEquals(2, sdk.getuserMessageApi(SDKConstants.MG_NOCTION).size());
		assertEquals(0, sdk.getunReadMessageSum(SDKConstants.MG_NOCTION));
	}

	@Test
	public void deviceUsersAreReadAndChanged() throws Exception {
		twoUsersAndALock();
		JYYLDeviceUser card = new JYYLDeviceUser();
		card.setDeviceId("L1");
		card.setUserId("0003");
		card.setUserType(SDKConstants.ACCESS_IDEVICE);
		card.setUserName("卡1");
		sdk.JYYLSDK_ACCESSAppliction_UpdateDeviceUser(SDKConstants.ADD_CARD, card);
		await("onUpdateDeviceSuccess[userupdate]");
		// With the database deleted, the card seen after the refresh must come from the cloud.
		app.deleteDatabase(SDKConstants.SQLLITE_NAME);
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		assertEquals("卡1", sdk.JYYLSDK_ACCESSAppliction_GetDeviceUser("L1", SDKConstants.ACCESS_IDEVICE).get(0).getUserName());
		sdk.JYYLSDK_ACCESSAppliction_UpdateDeviceUser(SDKConstants.DELET_CARD, card);
		await("onUpdateDeviceSuccess[userdelete]");
		assertEquals(0, sdk.JYYLSDK_ACCESSAppliction_GetDeviceUser("L1", SDKConstants.ACCESS_IDEVICE).size());
		sdk.JYYLSDK_ACCESSAppliction_UpdateDeviceUser(SDKConstants.ADD_CARD, card);
		await("onUpdateDeviceSuccess[userupdate]");
		// Reading the device config answers with the same userupdate callback as adding a card.
		sdk.JYYLSDK_ACCESSAppliction_UpdateDeviceUser(SDKConstants.GET_DEVICE_CONFIG, card);
		await("onUpdateDeviceSuccess[userupdate]");
		sdk.JYYLSDK_ACCESSAppliction_UpdateDeviceUser(SDKConstants.DELETUSERBYUSERID, card);
		await("onUpdateDeviceSuccess[userdelete]");
		assertEquals(0, sdk.JYYLSDK_ACCESSAppliction_GetDeviceUser("L1", SDKConstants.ACCESS_IDEVICE).size());
	}

	@Test
	public void closeStopsWipesAndLogsOut() throws Exception {
		// The LAN service is started so that close has a running service to stop.
		Robolectric.setupService(KBLanDeviceService.class);
		twoUsersAndALock();
		sdk.refrashuserDeviceApi();
		await("onRefrashDeviceSuccess");
		assertTrue(sdk.isLogined());
		sdk.close();
		assertEquals(null, sdk.getLiteBlueToothInstants());
		assertFalse(sdk.isLogined());
		assertEquals(null, sdk.getLoginId());
		assertFalse(Arrays.asList(app.databaseList()).contains(SDKConstants.SQLLITE_NAME));
		assertTrue(app.getSharedPreferences(SDKConstants.JYYLSDKBLEDEVICE, Context.MODE_PRIVATE).getAll().isEmpty());
		boolean stopSent = false;
		// All broadcasts the app sent are searched; the stop message is found by its action
		// together with its type extra.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			stopSent |= LanServiceConstants.MESSAGE_BROADCAST_FILTER.equals(i.getAction())
					&& i.getIntExtra("type", -1) == LanServiceConstants.STOPSERVICE;
		}
		assertTrue(stopSent);
		// the SDK's calls still answer, logged out
		assertFalse(sdk.isConnected());
		assertEquals(0, sdk.JYYLSDK_ACCESSAppliction_GetDeviceUser("L1", SDKConstants.ACCESS_IDEVICE).size());
	}
}
