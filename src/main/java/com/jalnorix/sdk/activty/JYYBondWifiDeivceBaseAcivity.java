/*
 * Base activity for the Wi-Fi bonding screens: it gives the JalnoRixSDK singleton two listener
 * objects, one for Wi-Fi device events and one for user events. Each callback is forwarded to an
 * empty protected hook that subclasses override. Both listeners are set in onCreate and set again
 * in onResume, so they are installed afresh each time the screen comes back to the front.
 * setProgressDialog only creates and configures the shared dialog; showing and dismissing it is
 * left to subclasses.
 */
package com.jalnorix.sdk.activty;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.jalnorix.sdk.JYYLWifiDeviceListener;
import com.jalnorix.sdk.JYYUserListener;
import com.jalnorix.sdk.JalnoRixSDK;

/**
 * Base of the Wi-Fi bonding screens: it listens to the Wi-Fi locks and to the cloud, and hands
 * the answers to the hooks below.
 */
public class JYYBondWifiDeivceBaseAcivity extends Activity {
	protected ProgressDialog progressDialog;

	private final JYYLWifiDeviceListener wifiDeviceListener = new JYYLWifiDeviceListener() {
		@Override
		public void didBondDeivceSuccess(String deviceId) {
			JYYBondWifiDeivceBaseAcivity.this.didBondDeivceSuccess(deviceId);
		}

		@Override
		public void didBondDeivceFail(String deviceId, String msg) {
			JYYBondWifiDeivceBaseAcivity.this.didBondDeivceFail(deviceId, msg);
		}

		@Override
		public void didConfigWifiSuccess() {
			JYYBondWifiDeivceBaseAcivity.this.didConfigWifiSuccess();
		}

		@Override
		public void didConfigWifiFail() {
			JYYBondWifiDeivceBaseAcivity.this.didConfigWifiFail();
		}

		// the lock's SoftAP could not be reached: the router setup did not go through
		@Override
		public void didWriteFail(String deviceId) {
			// This goes to the same hook as a Wi-Fi configuration failure, so subclasses handle
			// both the same way, and the device id is dropped.
			JYYBondWifiDeivceBaseAcivity.this.didConfigWifiFail();
		}
	};

	/**
	 * Answers only the device-update success, which becomes didUpdateBondWifiDeviceSuccess; the
	 * action string is not passed on.
	 */
	private final JYYUserListener userListener = new JYYUserListener() {
		@Override
		public void onUpdateDeviceSuccess(String action) {
			didUpdateBondWifiDeviceSuccess();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JalnoRixSDK.sharedInstance().setJYWifiDeviceListenerCallback(wifiDeviceListener);
		JalnoRixSDK.sharedInstance().setJYYUserListenerCallback(userListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JalnoRixSDK.sharedInstance().setJYWifiDeviceListenerCallback(wifiDeviceListener);
		JalnoRixSDK.sharedInstance().setJYYUserListenerCallback(userListener);
	}

	/**
	 * Creates the dialog on the first call and reuses it after that, replacing only its message
	 * and its two cancel settings; it does not show the dialog.
	 */
	protected void setProgressDialog(String msg, boolean cancelable, boolean canceledOnTouchOutside) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
	}

	protected void didBondDeivceSuccess(String did) {
	}

	protected void didBondDeivceFail(String did, String msg) {
	}

	protected void didUpdateBondWifiDeviceSuccess() {
	}

	protected void didConfigWifiSuccess() {
	}

	protected void didConfigWifiFail() {
	}
}
