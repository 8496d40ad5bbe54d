/*
 * Checks the session and lock settings that JalnoRixSDK and JYYLSDKDevelop store, the typed
 * settingsPut/settingsGet pair, and the one-time memory cache. Each test starts from a reset SDK,
 * so the defaults it sees are those of a new process.
 */
package com.jalnorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session state, BLE distance, induction and start Wi-Fi, settings and the memory cache. */
@RunWith(RobolectricTestRunner.class)
public class SessionSettingsTest {

    @Before
    public void freshStart() throws Exception {
        FreshStart.start();
    }

    @Test
    public void sessionAndLockSettingsAreKept() {
        // The test Application is the SDK itself, so its methods are called on it directly.
        JalnoRixSDK sdk = (JalnoRixSDK) RuntimeEnvironment.getApplication();
        assertFalse(sdk.isLogined());
        assertNull(sdk.getLoginId());
        // Writing the session preferences directly changes isLogined and getLoginId, so both read
        // that file when called.
        sdk.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE).edit()
                .putString("userId", "13800138000").putBoolean("userlogined", true).commit();
        assertTrue(sdk.isLogined());
        assertEquals("13800138000", sdk.getLoginId());

        // The distance defaults to 60 until it is set.
        assertEquals(60, sdk.getBLEDeviceDistance());
        sdk.setBLEDeviceDistance(45);
        assertEquals(45, sdk.getBLEDeviceDistance());

        JYYLSDKDevelop develop = new JYYLSDKDevelop(sdk);
        assertFalse(sdk.getpInductionfunction());
        // The induction state set through JYYLSDKDevelop is read back through the SDK, so both use
        // the same storage.
        develop.setInductionState(true);
        assertTrue(sdk.getpInductionfunction());
        develop.setStartWifi("Office");
        assertEquals("Office", develop.getStartWifi());
    }

    @Test
    public void settingsAndCacheReadBack() {
        JalnoRixSDK sdk = (JalnoRixSDK) RuntimeEnvironment.getApplication();
        assertTrue(sdk.settingsPut("name", "front door"));
        assertTrue(sdk.settingsPut("sound", true));
        assertTrue(sdk.settingsPut("count", 3));
        assertTrue(sdk.settingsPut("tags", Collections.singleton("home")));
        // Only String, boolean, int and Set<String> values are stored; a double or a Set of
        // integers is refused and returns false.
        assertFalse(sdk.settingsPut("ratio", 1.5d));
        assertFalse(sdk.settingsPut("ids", Collections.singleton(7)));
        assertEquals("front door", sdk.settingsGet("name", ""));
        assertEquals(true, sdk.settingsGet("sound", false));
        assertEquals(3, sdk.settingsGet("count", 0));
        assertEquals(Collections.singleton("home"), sdk.settingsGet("tags", (Set<String>) Collections.<String>emptySet()));
        // A missing key returns the default, here a long.
        assertEquals(9L, sdk.settingsGet("missing", 9L));
        // A null default gives null even for a key that is stored.
        assertNull(sdk.settingsGet("name", null));

        Object value = new Object();
        String key = sdk.putCache(value);
        // The cache key is between 20 and 39 characters long.
        assertTrue(key.length() >= 20 && key.length() <= 39);
        assertEquals(value, sdk.takeCache(key));
        // Taking an entry removes it, so a second take of the same key returns null.
        assertNull(sdk.takeCache(key));
    }
}
