/*
 * Checks what the app does at launch: which background services the application starts, and where
 * the launcher screen sends a logged-out or logged-in user. It also checks which Wi-Fi name the
 * launcher saves on the way. Each test begins from FreshStart.start(). The static startedServices
 * helper drains Robolectric's started-service queue until the LAN service shows up, and
 * WifiLockTest reuses it as well.
 */
package com.dalverix.kob.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.FreshStart;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launcher screen sends a user to log in, or on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void freshStart() throws Exception {
        // Runs before every test, ahead of anything the test builds, so each test starts from what
        // FreshStart.start sets up rather than from what the previous test left.
        FreshStart.start();
    }

    /**
     * The services that the app asked to start, once the LAN service is among them (its start runs
     * in a thread, after the BLE service's).
     */
    static Set<String> startedServices(Application app) {
        Set<String> started = new HashSet<>();
        // Polls until the LAN service has appeared; the set accumulates across polls, so a BLE
        // service seen in an earlier poll is still counted.
        FreshStart.await(() -> {
            // getNextStartedService removes each intent it returns, so the loop drains the queue
            // and a later call sees only services started after this one.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(i.getComponent().getClassName());
            }
            return started.contains("com.jalnorix.sdk.service.KBLanDeviceService");
        });
        return started;
    }

    @Test
    public void startStartsEachBackgroundServiceUnlessRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<String> both = new HashSet<>();
        // The application's own startup must request exactly these two services; a third one, or a
        // missing one, fails the equality.
        Collections.addAll(both, "com.jalnorix.sdk.service.KBBLECoreService", "com.jalnorix.sdk.service.KBLanDeviceService");
        assertEquals(both, startedServices(app));

        // Marks the BLE service as already running in the ActivityManager, so the second init has
        // to skip it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, "com.jalnorix.sdk.service.KBBLECoreService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ((JalnoRixSDK) app).init();
        // The first startedServices call drained the queue, so only this init's requests are
        // counted: just the LAN service, because the running BLE service is not started again.
        assertEquals(Collections.singleton("com.jalnorix.sdk.service.KBLanDeviceService"), startedServices(app));
    }

    @Test
    public void loggedOutGoesToLoginAndKeepsStartWifi() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof JalnoRixSDK);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on, but the connection info has no SSID yet, so this first launch must store no
        // start Wi-Fi.
        wifi.setWifiEnabled(true);
        // Wi-Fi on but not joined to a network: no start Wi-Fi
        Robolectric.buildActivity(WellcomActivity.class).setup();
        assertEquals(null, new JYYLSDKDevelop(app).getStartWifi());
        WifiInfo info = wifi.getConnectionInfo();
        // Giving the connection a network name is what the next launch records.
        shadowOf(info).setSSID("HomeRouter");

        // A second launcher screen, built after the SSID is set, reads it and stores it as the
        // start Wi-Fi.
        WellcomActivity activity = Robolectric.buildActivity(WellcomActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginAcivity.class.getName(), next.getComponent().getClassName());
        // The launcher must be finishing after it hands off to the login screen.
        assertTrue(activity.isFinishing());
        assertEquals("HomeRouter", new JYYLSDKDevelop(app).getStartWifi());
    }

    @Test
    public void loggedInGoesToMainAfterThreeSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored user id together with the logged-in flag is what sends the launcher to the
        // main screen instead of the login screen.
        app.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE).edit()
                .putString("userId", "13800138000").putBoolean("userlogined", true).commit();
        WellcomActivity activity = Robolectric.buildActivity(WellcomActivity.class).setup().get();
        // Advancing the main looper by 2900 ms, just under three seconds, must start nothing yet;
        // the further 200 ms (3100 ms in all) must start MainActivity.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
