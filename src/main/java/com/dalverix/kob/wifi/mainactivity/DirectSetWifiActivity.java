package com.dalverix.kob.wifi.mainactivity;

import com.jalnorix.sdk.activty.JYYBondWifiDeivceBaseAcivity;

/**
 * TODO: this screen.
 */
public class DirectSetWifiActivity extends JYYBondWifiDeivceBaseAcivity {
}
