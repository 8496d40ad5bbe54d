/*
 * Drives the SDK's Wi-Fi lock paths end to end against a WifiLockStandIn at the host given by the
 * lock.softap.host property. It covers finding and opening a lock on the LAN, opening one over
 * MQTT through a broker at that host, bonding over the lock's hotspot, and sending router
 * settings. setUp stores a user id, registers a listener that turns each SDK callback into a
 * string in events, and loads one lock record. Tests then block on await until the expected string
 * or state arrives. tearDown stops the LAN service's scan, destroys the service, and then closes
 * the lock and the broker, skipping any that the test never made.
 */
package com.dalverix.kob.wifi;

import static com.jalnorix.sdk.FreshStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalverix.kob.wifi.mainactivity.BondWifiDeviceActivity;
import com.dalverix.kob.wifi.mainactivity.DirectSetWifiActivity;
import com.jalnorix.sdk.JYWifiDevice;
import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JYYLWifiDeviceListener;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.service.KBBLECoreService;
import com.jalnorix.sdk.service.KBLanDeviceService;
import com.jalnorix.sdk.service.LanServiceConstants;
import com.jalnorix.sdk.service.M2MClient;
import com.jalnorix.standin.MosquittoBroker;
import com.jalnorix.standin.WifiLockStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jalnorix.sdk.FreshStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Wi-Fi lock stand-in on the LAN, over SoftAP and over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class WifiLockTest {
    /**
     * USER owns the stored lock record; OTHER is a second account, used where the lock must refuse
     * the caller or a new user logs in.
     */
    static final String USER = "13800138000", OTHER = "13900139000";
    /**
     * The same id is used for the stored record and for every lock object, so callback strings
     * carrying it can be matched.
     */
    static final String LOCK_ID = "KB01;KB01193046;A020A6123456";
    /**
     * Taken from a system property, so the address of the lock and of the broker comes from the
     * settings of the test run.
     */
    final String host = System.getProperty("lock.softap.host");
    /**
     * Written by the listener and read by await's polling; a copy-on-write list lets these happen
     * on different threads without extra locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;
    ServiceController<KBLanDeviceService> service;
    WifiLockStandIn lock;
    MosquittoBroker broker;

    @Before
    public void setUp() throws Exception {
        FreshStart.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE).edit()
                .putString("userId", USER).commit();
        // Each callback becomes a fixed phrase with the lock id appended, for example
        // didControlOpenSuccess(LOCK_ID) adds "open ok " followed by LOCK_ID, and tests wait for
        // that exact string.
        JalnoRixSDK.sharedInstance().setJYWifiDeviceListenerCallback(new JYYLWifiDeviceListener() {
            public void onConnectSuccess() { events.add("connected"); }
            public void didSubscribeSuccess() { events.add("subscribed"); }
            public void didControlOpenSuccess(String id) { events.add("open ok " + id); }
            public void didControlOpenFail(String id) { events.add("open refused " + id); }
            public void didWriteFail(String id) { events.add("write failed " + id); }
            public void didNotonLine(String id) { events.add("not on lan " + id); }
        });
        // One lock record for this user, with every field set as a string; it goes into the M2M
        // client's store, which is where the tests later read entry 0 of getWifiDeviceList().
        JYWifiDevice mine = new JYWifiDevice();
        mine.setDeviceId(LOCK_ID);
        mine.setDeviceType("1");
        mine.setStatus("0");
        mine.setUserpermisson("1");
        mine.setStarttime("");
        mine.setEndtime("");
        mine.setnettype("1");
        List<JYWifiDevice> locks = new ArrayList<>();
        locks.add(mine);
        JalnoRixSDK.sharedInstance().getm2mclientInstants().onLoadWifiDeviceListtoStore(locks);
    }

    @After
    public void tearDown() throws Exception {
        // Scanning is stopped before the service is destroyed; a test that never started the
        // service leaves it null and skips both steps.
        if (service != null) {
            service.get().stopScanaroundWifiDevice();
            service.destroy();
        }
        if (lock != null) lock.close();
        if (broker != null) broker.close();
    }

    /**
     * Builds and creates KBLanDeviceService through Robolectric; the controller is kept so that
     * tearDown can stop and destroy it.
     */
    void startLanService() {
        service = Robolectric.buildService(KBLanDeviceService.class).create();
    }

    void awaitEvent(String event) {
        // Passes as soon as the exact string is in events, including one added earlier in the
        // test, so each step in a test waits for a different string.
        await(event, () -> events.contains(event));
    }

    JYWifiDevice awaitLanLock() {
        // A one-element array lets the lambda hand the entry back, because a lambda can only
        // capture effectively final locals.
        JYWifiDevice[] found = new JYWifiDevice[1];
        await("lock on the LAN", () -> {
            List<JYWifiDevice> list = JalnoRixSDK.sharedInstance().getWifiDeviceList();
            // Reads the first entry on each poll and keeps it, so the object returned is the one
            // seen when getLan() became true.
            found[0] = list.get(0);
            return found[0].getLan();
        });
        return found[0];
    }

    static void awaitDialog(String msg) {
        // Passes only when the latest dialog has an alert_msg view whose text equals msg exactly;
        // no dialog, or a dialog without that view, keeps it waiting.
        await("dialog " + msg, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : (TextView) d.findViewById(R.id.alert_msg);
            return t != null && t.getText().toString().equals(msg);
        });
    }

    BondWifiDeviceActivity bondScreenOnLockHotspot() {
        // Grants both location permissions, turns GPS on, and joins Wi-Fi to the lock's hotspot
        // name before the bond screen is built, so its checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi.getConnectionInfo()).setSSID("ESP_0A1B2C");
        return Robolectric.buildActivity(BondWifiDeviceActivity.class).setup().get();
    }

    @Test
    public void lanLockAnnouncesAndOpens() throws Exception {
        startLanService();
        lock = new WifiLockStandIn(host, LOCK_ID, USER);
        JYWifiDevice found = awaitLanLock();
        // The address the lock was found at must be the host the lock was made on.
        assertEquals(host, found.getDeviceIp());
        found.controlOpenLock();
        awaitEvent("open ok " + LOCK_ID);
    }

    @Test
    public void lanErrors() throws Exception {
        startLanService();
        // The lock is made for OTHER, so later in this test it refuses the logged-in USER.
        lock = new WifiLockStandIn(host, LOCK_ID, OTHER);
        JYWifiDevice found = awaitLanLock();
        // Wi-Fi goes off: the lock is no longer on the LAN
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // The Wi-Fi state broadcast is handled on the main looper, so the looper is idled before
        // the next write.
        ShadowLooper.idleMainLooper();
        found.controlOpenLock();
        awaitEvent("not on lan " + LOCK_ID);
        // back on the LAN, the lock refuses a user it does not keep
        found = awaitLanLock();
        found.controlOpenLock();
        awaitEvent("open refused " + LOCK_ID);
        // the lock is gone
        lock.close();
        found.controlOpenLock();
        awaitEvent("write failed " + LOCK_ID);
        // None of the three failing attempts may have reported an open.
        assertFalse(events.contains("open ok " + LOCK_ID));
    }

    @Test
    public void wifiOffBeforeAnyLockIsFound() throws Exception {
        startLanService();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ShadowLooper.idleMainLooper();
        // Writes straight through the SDK with an empty JSON body, without going through a device
        // object, after Wi-Fi was reported off before any lock was found.
        JalnoRixSDK.sharedInstance().wifiwrite(LOCK_ID, "{}", false, true);
        awaitEvent("not on lan " + LOCK_ID);
    }

    @Test
    public void lanWriteBeforeAnyLockIsFound() throws Exception {
        startLanService();
        // Wi-Fi is left alone, but no lock has been found yet, so the same write must still report
        // not on LAN.
        JalnoRixSDK.sharedInstance().wifiwrite(LOCK_ID, "{}", false, true);
        awaitEvent("not on lan " + LOCK_ID);
    }

    @Test
    public void cloudLockOpensOverMqtt() throws Exception {
        // The broker exists before the lock connects to it on port 1883, and no LAN service is
        // started, so the lock can be reached only over MQTT.
        broker = new MosquittoBroker(host);
        lock = new WifiLockStandIn(host, LOCK_ID, USER);
        lock.connectMqtt("tcp://" + host + ":1883");
        JalnoRixSDK sdk = JalnoRixSDK.sharedInstance();
        sdk.ActivityConnectDevice();
        awaitEvent("connected");
        assertTrue(sdk.isConnected());
        sdk.didSubsribe(LOCK_ID);
        awaitEvent("subscribed");
        JYWifiDevice mine = sdk.getWifiDeviceList().get(0);
        // getLan() being false shows that the open below goes over MQTT.
        assertFalse(mine.getLan());
        mine.controlOpenLock();
        awaitEvent("open ok " + LOCK_ID);
        // Unsubscribes before disconnecting, then waits for isConnected() to turn false.
        sdk.didunSubsribe(LOCK_ID);
        sdk.disConnectM2M();
        await("disconnect", () -> !sdk.isConnected());
    }

    @Test
    public void logOutClosesMqttAndTheNextUserBondsAsHimself() throws Exception {
        broker = new MosquittoBroker(host);
        startLanService();
        JalnoRixSDK sdk = JalnoRixSDK.sharedInstance();
        sdk.ActivityConnectDevice();
        awaitEvent("connected");
        // The client is taken before close, so its connection can still be checked afterward.
        M2MClient m2m = sdk.getm2mclientInstants();
        sdk.close();
        await("MQTT closed", () -> !m2m.isConnected());
        // another user logs in without the app restarting
        shadowOf(app).clearStartedServices();
        app.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE).edit()
                .putString("userId", OTHER).putBoolean("userlogined", true).commit();
        // With the new user id and logged-in flag stored, LoginCompleteInit must start the BLE
        // service again without the app restarting.
        sdk.LoginCompleteInit();
        assertTrue(StartAppTest.startedServices(app).contains(KBBLECoreService.class.getName()));
        sdk.bondJYYLWifiDevice();
        // The last broadcast sent must be the bond request, with type BONDEWIFIDEVICE and OTHER,
        // not USER, as its value.
        Intent bond = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(LanServiceConstants.BONDEWIFIDEVICE, bond.getIntExtra("type", -1));
        assertEquals(OTHER, bond.getStringExtra("value"));
    }

    @Test
    public void bondOverSoftApThenRouterSetup() throws Exception {
        startLanService();
        // Built without a user, unlike the tests that use OTHER to make the lock refuse; here
        // bonding succeeds.
        lock = new WifiLockStandIn(host, LOCK_ID);
        BondWifiDeviceActivity screen = bondScreenOnLockHotspot();
        screen.findViewById(R.id.scanbond_button).performClick();
        awaitDialog("绑定成功,是否立即配置连接路由器?");
        // Confirming the success prompt must open DirectSetWifiActivity with save_device true and
        // finish the bond screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DirectSetWifiActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("save_device", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bondRefusedOrNoLock() throws Exception {
        startLanService();
        // A lock kept for OTHER gives the no-permission prompt; after the lock closes, the same
        // button gives the bind-failed prompt.
        lock = new WifiLockStandIn(host, LOCK_ID, OTHER);
        BondWifiDeviceActivity screen = bondScreenOnLockHotspot();
        screen.findViewById(R.id.scanbond_button).performClick();
        awaitDialog("您没有绑定该设备的权限,若有疑问请查看帮助,查看帮助前请先断开与门禁的网络连接！");
        lock.close();
        screen.findViewById(R.id.scanbond_button).performClick();
        awaitDialog("绑定失败,若有疑问请查看帮助,查看帮助前请先断开与门禁的网络连接！");
    }

    @Test
    public void bondScreenNeedsBothLocationsAndEndsItsCheckWithGpsOff() throws Exception {
        // Only coarse location is granted, so the screen asks for permissions; the result passed
        // back denies the third one, which must bring up the Wi-Fi permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BondWifiDeviceActivity screen = Robolectric.buildActivity(BondWifiDeviceActivity.class).setup().get();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        awaitDialog("您还没有获取到WiFi使用权限,请前往<权限管理>打开<定位>和<WiFi>权限！");
        // granted, on the lock's hotspot but with GPS off: the check still ends, and GPS is asked for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi.getConnectionInfo()).setSSID("ESP_0A1B2C");
        // A second screen, built with fine location granted and GPS off while on the lock's
        // hotspot.
        Robolectric.buildActivity(BondWifiDeviceActivity.class).setup();
        // Waits until no ProgressDialog is still showing, which shows that the check ended rather
        // than hung; only then is the GPS prompt expected.
        await("check ended", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        awaitDialog("您的手机为9.0以上版本,请打开手机GPS！");
    }

    @Test
    public void routerSetupSendsSsidAndPassword() throws Exception {
        startLanService();
        lock = new WifiLockStandIn(host, LOCK_ID, USER);
        // The stored start Wi-Fi is what the setup screen fills into its SSID field.
        new JYYLSDKDevelop(app).setStartWifi("HomeRouter");
        Intent intent = new Intent(app, DirectSetWifiActivity.class).putExtra("save_device", true);
        DirectSetWifiActivity screen = Robolectric.buildActivity(DirectSetWifiActivity.class, intent).setup().get();
        EditText ssid = screen.findViewById(R.id.wifissid_edittext);
        assertEquals("HomeRouter", ssid.getText().toString());
        // With the password still empty, the screen only shows a toast asking for both fields.
        screen.findViewById(R.id.sendconfig_button).performClick();
        assertEquals("请输入WiFi名称和密码", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.wifipass_edittext)).setText("secret88");
        screen.findViewById(R.id.sendconfig_button).performClick();
        await("config success", () -> "配置成功,门禁正在连接路由器".equals(ShadowToast.getTextOfLatestToast()));
        // The lock records what it received, so the SSID and password are checked on the lock's
        // side.
        assertEquals("HomeRouter", lock.routerSsid);
        assertEquals("secret88", lock.routerPassword);
        // Once the lock is closed, the same send must end in the failure toast.
        lock.close();
        screen.findViewById(R.id.sendconfig_button).performClick();
        await("config fail", () -> "配置失败,请检查WiFi名称和密码".equals(ShadowToast.getTextOfLatestToast()));
    }
}
