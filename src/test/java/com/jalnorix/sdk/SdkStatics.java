package com.jalnorix.sdk;

import com.jalnorix.sdk.activty.ActivityCollector;

import java.lang.reflect.Field;

/**
 * The SDK keeps its singletons in static fields, which outlive one test's Application under
 * Robolectric. Call reset() after each test so that the next one starts like a new process.
 */
public class SdkStatics {
    private static final String[][] FIELDS = {
            {"com.jalnorix.sdk.JalnoRixSDK", "sharedPrefs", "USERID", "jym2m_client", "bluetoothInstance", "HttpPosGet", "SDKDevelop"},
            {"com.jalnorix.sdk.JYYLSDKDevelop", "sharedPrefs"},
            {"com.jalnorix.sdk.service.M2MClient", "mqttManager", "sharedPrefs", "wifidevicetempsharePerfs"},
            {"com.jalnorix.sdk.service.KBLanDeviceService", "arondWifiDeviceList", "userWifiDeviceList", "wifidevicetempsharePerfs", "connectDeivceId", "is_Bond_Scan"},
            {"com.jalnorix.sdk.service.KBBLECoreService", "btInstants", "userBLEDeviceList", "arondBLEDeviceList", "bledevicetempsharePerfs"},
    };

    public static void reset() throws Exception {
        for (String[] row : FIELDS) {
            Class<?> type = Class.forName(row[0]);
            for (int i = 1; i < row.length; i++) {
                Field field = type.getDeclaredField(row[i]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        ActivityCollector.activities.clear();
    }
}
