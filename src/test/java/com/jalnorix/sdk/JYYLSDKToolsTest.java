/*
 * Checks the code that JYYLSDKTools.judgeIsInvalid gives for each permission value and period, and
 * the byte, hex and id conversions, using dates computed from the current day.
 */
package com.jalnorix.sdk;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The lock permission rule and the conversions that BLE packets and lock ids are built with. */
public class JYYLSDKToolsTest {

    /**
     * The day offsetDays from now as yyyy/MM/dd; 86400000 ms is one day, so day(-1) is yesterday.
     */
    private static String day(long offsetDays) {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
    }

    @Test
    public void judgeIsInvalidGivesEachCode() {
        assertEquals(0, JYYLSDKTools.judgeIsInvalid("0", "1", day(-1), day(1)));
        assertEquals(0, JYYLSDKTools.judgeIsInvalid("0", "1", day(0), day(0)));
        assertEquals(0, JYYLSDKTools.judgeIsInvalid("0", "1", "0000/00/00", "0000/00/00"));
        assertEquals(1, JYYLSDKTools.judgeIsInvalid("1", "0", day(-1), day(1)));
        // An end of yesterday at 23:00 already counts as past and gives 2.
        assertEquals(2, JYYLSDKTools.judgeIsInvalid("0", "1", day(-3), day(-1) + " 23:00"));
        assertEquals(3, JYYLSDKTools.judgeIsInvalid("0", "0", day(-3), day(-2)));
        // A null or empty value in either of the first two arguments gives 4.
        assertEquals(4, JYYLSDKTools.judgeIsInvalid(null, "1", day(-1), day(1)));
        assertEquals(4, JYYLSDKTools.judgeIsInvalid("0", "", day(-1), day(1)));
        // A start written with dashes instead of slashes gives 5.
        assertEquals(5, JYYLSDKTools.judgeIsInvalid("0", "1", day(1).replace('/', '-'), day(3)));
    }

    @Test
    public void hexAndIdConversions() {
        byte[] id = JYYLSDKTools.userIdtoBytes("1380");
        // BTbytesToHexString separates the bytes with spaces; bytesToHexString below joins them,
        // uppercase, with each byte padded to two digits.
        assertEquals("31 33 38 30", JYYLSDKTools.BTbytesToHexString(id));
        assertEquals("03E8FF", JYYLSDKTools.bytesToHexString(new byte[] {3, (byte) 0xE8, (byte) 0xFF}));
        assertEquals(0, JYYLSDKTools.userIdtoBytes(null).length);
        // Conversion stops at the first zero byte, so the trailing 'x' is dropped.
        assertEquals("KB01;5", JYYLSDKTools.byteArrayToStr(new byte[] {'K', 'B', '0', '1', ';', '5', 0, 'x'}));
        // The expected value equals the last six hex digits, 123456, read as the decimal 1193046
        // and padded to eight digits.
        assertEquals("01193046", JYYLSDKTools.WifiDeviceMacPackId("A020A6123456"));
    }
}
