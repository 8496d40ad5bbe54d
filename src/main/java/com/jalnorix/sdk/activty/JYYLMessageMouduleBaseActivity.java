package com.jalnorix.sdk.activty;

import android.app.Activity;

/**
 * Base of the message screens.
 */
public class JYYLMessageMouduleBaseActivity extends Activity {
}
