package com.dalverix.kob.wifi.mainactivity;

import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;

/**
 * TODO: this screen.
 */
public class ShareMgActivity extends JYYLUserModuleBaseActivity {
}
