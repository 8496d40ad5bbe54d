/*
 * Tests the main, authorization and message screens against a LockCloudServer started before each
 * test. Lock simulators for Wi-Fi and BLE, an MQTT broker and the LAN service are added only by
 * the test that needs them, and stop closes whatever was made. SDK answers are watched through a
 * dynamic proxy set as the user listener, which appends each callback's method name to a list.
 * await polls until that name can be removed, so each expected callback is used up once. logIn and
 * addLock drive the SDK directly, so each screen opens on cloud state prepared beforehand.
 */
package com.dalverix.kob.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverix.kob.wifi.mainactivity.AuthActivity;
import com.dalverix.kob.wifi.mainactivity.BondWifiDeviceActivity;
import com.dalverix.kob.wifi.mainactivity.BrowserActivity;
import com.dalverix.kob.wifi.mainactivity.ChatViewActivity;
import com.dalverix.kob.wifi.mainactivity.HandoverActivity;
import com.dalverix.kob.wifi.mainactivity.ShareDeviceToUserActivity;
import com.dalverix.kob.wifi.mainactivity.ShareMgActivity;
import com.jalnorix.sdk.FreshStart;
import com.jalnorix.sdk.JYYUserListener;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.config.SDKConstants;
import com.jalnorix.sdk.service.KBBLECoreService;
import com.jalnorix.sdk.service.KBLanDeviceService;
import com.jalnorix.standin.BleLockStandIn;
import com.jalnorix.standin.MosquittoBroker;
import com.jalnorix.standin.WifiLockStandIn;
import com.lockcloud.stub.LockCloudServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen, the authorization screens and the messages, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Two account phone numbers; B is registered first in the tests that share or hand over to it.
     */
    static final String A = "13800000011", B = "13800000022";
    static final String MAC = "A0:20:A6:12:34:56";
    /**
     * Two Wi-Fi lock IDs in the form WifiDeviceEpd matches. FRONT is the lock that answers on the
     * network, and BACK is added with state 1, which the main screen refuses to open.
     */
    static final String FRONT = "KB01;KB01193046;A020A6123456", BACK = "KB01;KB01000001;A020A6000001";
    /**
     * A thread-safe list, so names appended by callbacks and names removed by await do not race.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    JalnoRixSDK sdk;
    LockCloudServer cloud;
    ServiceController<KBLanDeviceService> lan;
    WifiLockStandIn lock;
    MosquittoBroker broker;

    @Before
    public void start() throws Exception {
        FreshStart.start();
        cloud = new LockCloudServer().start();
        sdk = JalnoRixSDK.sharedInstance();
    }

    @After
    public void stop() throws Exception {
        cloud.stop();
        if (lock != null) lock.close();
        if (broker != null) broker.close();
        // Only the main-screen test creates the LAN service; its scan is stopped before the
        // service is destroyed.
        if (lan != null) {
            lan.get().stopScanaroundWifiDevice();
            lan.destroy();
        }
    }

    void listen() {
        // Any JYYUserListener method called on the proxy records only its name; the arguments are
        // ignored.
        sdk.setJYYUserListenerCallback((JYYUserListener) Proxy.newProxyInstance(JYYUserListener.class.getClassLoader(),
                new Class<?>[] {JYYUserListener.class}, (p, m, args) -> events.add(m.getName())));
    }

    void await(String event) throws Exception {
        // remove returns true only if the name is present and removes one occurrence, so two
        // awaits for the same event need two callbacks.
        FreshStart.await(() -> events.remove(event));
    }

    void logIn(String phone, boolean register) throws Exception {
        // The proxy is installed before the calls below, so none of their callbacks is missed.
        listen();
        if (register) {
            sdk.getSMScodeforRegister("86", phone);
            await("onGetRegisterSMScodeSuccess");
            // Registers with the code the server last issued for this phone.
            sdk.userRegisterApi(phone, "pw", cloud.lastCode(phone));
            await("onRegisterUserSuccess");
        }
        sdk.userLoginApi(phone, "pw");
        await("onLoginSuccess");
        // Called only after onLoginSuccess has been seen, so the setup runs for the account just
        // logged in.
        sdk.LoginCompleteInit();
    }

    /**
     * Inserts one lock into the user's cloud device list as a one-element JSON array. Every lock
     * gets type 1, permission 0 and the same MAC, and the test waits for the update callback.
     */
    void addLock(String id, String name, String net, String state) throws Exception {
        sdk.updateuserDeviceApi("insert", new JSONArray().put(new JSONObject().put("id", id).put("name", name).put("type", "1")
                .put("permission", "0").put("net", net).put("piroed", "0000/00/00-0000/00/00").put("state", state).put("mac", MAC)));
        await("onUpdateDeviceSuccess");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent next(Activity a, Class<?> screen) {
        // Consumes the next started intent and fails unless it targets the given screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static List<Object> names(ListView list) {
        List<Object> names = new ArrayList<>();
        // The items are compared with plain strings by the callers, so these adapters must hold
        // the names themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void mainListsOpensLeadsOnAndLogsOut() throws Exception {
        // Three locks: FRONT enabled over Wi-Fi, BACK disabled over Wi-Fi, and one BLE lock.
        logIn(A, true);
        addLock(FRONT, "Front door", SDKConstants.WIFI_NET, "0");
        addLock(BACK, "Back door", SDKConstants.WIFI_NET, "1");
        addLock("KB01;BA123456", "Gate", SDKConstants.BLE_NET, "0");
        // Turns Bluetooth on and creates the BLE core service before the refresh and the BLE
        // advertisement below.
        BluetoothAdapter adapter = ((BluetoothManager) sdk.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        Robolectric.buildService(KBBLECoreService.class).create();
        sdk.refrashuserDeviceApi();
        await("onRefrashDeviceSuccess");
        new BleLockStandIn(adapter, "KB01;123456", MAC).advertise(adapter.getBluetoothLeScanner(), -50);
        // The host comes from a system property that must be set when the test runs. The broker
        // and the lock's MQTT client, on the standard port 1883, both use it.
        String host = System.getProperty("lock.softap.host");
        broker = new MosquittoBroker(host);
        lock = new WifiLockStandIn(host, FRONT, A);
        lock.connectMqtt("tcp://" + host + ":1883");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.device_listview);
        // Waits until all three added locks are listed.
        FreshStart.await(() -> list.getAdapter().getCount() == 3);
        // away from the LAN the front door opens over the cloud, and not without it
        int front = names(list).indexOf("Front door");
        // The cloud open needs the SDK connected. Once the broker is closed, isConnected turns
        // false and the same click must report failure.
        FreshStart.await(sdk::isConnected);
        list.performItemClick(null, front, front);
        FreshStart.await(() -> "开门成功".equals(toast()));
        broker.close();
        FreshStart.await(() -> !sdk.isConnected());
        list.performItemClick(null, front, front);
        FreshStart.await(() -> "开门失败".equals(toast()));
        // Clears the toasts so the next checks cannot match the success shown earlier.
        ShadowToast.reset();

        // Creates the LAN device service, which the wait below needs in order to hear the lock on
        // the local network.
        lan = Robolectric.buildService(KBLanDeviceService.class).create();
        // the shown locks are the SDK's own objects: the LAN service marks the one it hears
        FreshStart.await(() -> sdk.getWifiDeviceList().stream().anyMatch(d -> d.getLan()));
        List<Object> names = names(list);
        for (String name : new String[] {"Back door", "Front door", "Gate"}) {
            int row = names.indexOf(name);
            list.performItemClick(null, row, row);
            // The disabled back door is refused with a toast at once. The two others show the
            // opening toast, then the success toast.
            if (name.equals("Back door")) {
                assertEquals("设备已被禁用", toast());
                continue;
            }
            assertEquals("正在开门...", toast());
            FreshStart.await(() -> "开门成功".equals(toast()));
            ShadowToast.reset();
        }

        // Each button must start its screen, in this order. The last, log-out, also finishes the
        // main screen and logs the SDK out, as checked after the loop.
        int[] buttons = {R.id.bond_button, R.id.auth_button, R.id.noticemsg_button, R.id.logout_button};
        Class<?>[] screens = {BondWifiDeviceActivity.class, AuthActivity.class, ChatViewActivity.class, LoginAcivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            next(main, screens[i]);
        }
        assertTrue(main.isFinishing());
        assertFalse(sdk.isLogined());
    }

    @Test
    public void authScreensReachTheCloud() throws Exception {
        // B is registered first so it exists as a target; logging in as A second leaves A as the
        // current user.
        logIn(B, true);
        logIn(A, true);
        addLock("L1", "Front door", SDKConstants.BLE_NET, "0");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ListView rows = auth.findViewById(R.id.fun_list);
        // The four menu rows, in order, must open these four screens; their intents are kept to
        // build each screen below.
        Class<?>[] screens = {ShareDeviceToUserActivity.class, BrowserActivity.class, ShareMgActivity.class, HandoverActivity.class};
        Intent[] intents = new Intent[4];
        for (int i = 0; i < 4; i++) {
            rows.performItemClick(null, i, i);
            intents[i] = next(auth, screens[i]);
        }

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intents[1]).setup().get();
        com.tencent.smtt.sdk.WebView x5 = browser.findViewById(R.id.browser_webview);
        // The browser view wraps a platform WebView, reached by getView(), whose shadow records
        // the last URL loaded; it must be the intent's URL extra.
        assertEquals(intents[1].getStringExtra("URL"), shadowOf((WebView) x5.getView()).getLastLoadedUrl());

        ShareDeviceToUserActivity share = Robolectric.buildActivity(ShareDeviceToUserActivity.class, intents[0]).setup().get();
        share.findViewById(R.id.share_button).performClick();
        // Sharing with no lock, user or times chosen is refused on the screen.
        assertEquals("请选择设备并填写用户和起止时间", toast());
        ((ListView) share.findViewById(R.id.share_device_listview)).setItemChecked(0, true);
        ((EditText) share.findViewById(R.id.touser_edittext)).setText(B);
        ((EditText) share.findViewById(R.id.starttime_edittext)).setText("2024/01/01");
        ((EditText) share.findViewById(R.id.endtime_edittext)).setText("2030/01/01");
        share.findViewById(R.id.share_button).performClick();
        // A successful share finishes the screen, which is what the wait detects.
        FreshStart.await(share::isFinishing);

        // the share is read back from the cloud, then cleared there
        ShareMgActivity mg = Robolectric.buildActivity(ShareMgActivity.class, intents[2]).setup().get();
        ListView users = mg.findViewById(R.id.share_user_listview), shares = mg.findViewById(R.id.share_listview);
        // There is one row per user shared to, showing the user and, in parentheses, that user's
        // count of shares.
        FreshStart.await(() -> users.getAdapter().getCount() == 1);
        assertEquals(B + " (1)", users.getAdapter().getItem(0));
        users.performItemClick(null, 0, 0);
        assertEquals("Front door  2024/01/01 - 2030/01/01", shares.getAdapter().getItem(0));
        // Tapping a share asks for confirmation; the dialog's positive button deletes it in the
        // cloud, so the user list empties.
        shares.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        FreshStart.await(() -> users.getAdapter().getCount() == 0);

        HandoverActivity handover = Robolectric.buildActivity(HandoverActivity.class, intents[3]).setup().get();
        handover.findViewById(R.id.handover_button).performClick();
        // Handing over with nothing chosen is refused on the screen.
        assertEquals("请选择设备并填写移交的用户", toast());
        ((ListView) handover.findViewById(R.id.handover_device_listview)).setItemChecked(0, true);
        ((EditText) handover.findViewById(R.id.touser_edittext)).setText(B);
        handover.findViewById(R.id.handover_button).performClick();
        FreshStart.await(() -> "移交成功".equals(toast()));
        // The screens built above may have replaced the proxy as user listener, so it is installed
        // again before the refresh.
        listen();
        sdk.refrashuserDeviceApi();
        await("onRefrashDeviceSuccess");
        // After the handover, A's copy of the lock has permission 1 instead of the 0 it was added
        // with.
        assertEquals("1", sdk.getSQLUserDeviceList().get(0).getPermission());
    }

    @Test
    public void messagesOfTheTypeAsked() throws Exception {
        logIn(B, true);
        logIn(A, true);
        addLock("L1", "Front door", SDKConstants.BLE_NET, "0");
        // Sharing L1 from A to B should leave B one notice message; B then logs in without
        // registering again.
        sdk.shareDevicesToUsers("[\"L1\"]", "[\"" + B + "\"]", "", "", 0);
        await("onPushSuccess");
        logIn(B, false);
        // the main screen fetches the messages when it opens
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity fetches the messages when it opens; the wait ends once exactly one notice
        // is stored.
        FreshStart.await(() -> sdk.getuserMessageApi(SDKConstants.MG_NOCTION).size() == 1);
        main.findViewById(R.id.noticemsg_button).performClick();
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, next(main, ChatViewActivity.class)).setup().get();
        assertEquals("消息通知", ((TextView) chat.findViewById(R.id.title_textview)).getText().toString());
        ListView rows = chat.findViewById(R.id.chatviewlistview);
        assertEquals(1, rows.getAdapter().getCount());
        // Builds the row view straight from the adapter to read its two lines: the sender with the
        // time, then the share text.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        // Only the sender and the start of the time are checked, since the time is not fixed.
        assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith(A + "  20"));
        assertEquals(A + " 分享了门锁 Front door 给您", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Asking for the other message type by extra shows that type's title and no rows, since
        // only a notice was sent.
        Intent mgIntent = new Intent().putExtra("mg_type", SDKConstants.MG_MESSAGE);
        ChatViewActivity mgChat = Robolectric.buildActivity(ChatViewActivity.class, mgIntent).setup().get();
        assertEquals("管理消息", ((TextView) mgChat.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(0, ((ListView) mgChat.findViewById(R.id.chatviewlistview)).getAdapter().getCount());
    }
}
