package com.dalverix.kob.wifi.mainactivity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalverix.kob.wifi.R;
import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYBondWifiDeivceBaseAcivity;

/**
 * SoftAP 配网: the phone is still on the lock's ESP_ hotspot; the router's SSID and password are
 * sent to the lock. The SSID is prefilled with the router the phone was on before bonding.
 */
public class DirectSetWifiActivity extends JYYBondWifiDeivceBaseAcivity {
	// true when BondWifiDeviceActivity has just bonded the lock and its cloud save is under way
	private boolean is_savedevice = false;
	private EditText ssidText, passwordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direct_set_wifi);
		ActivityCollector.addActivity(this);
		is_savedevice = getIntent().getBooleanExtra("save_device", false);
		ssidText = (EditText) findViewById(R.id.wifissid_edittext);
		passwordText = (EditText) findViewById(R.id.wifipass_edittext);
		ssidText.setText(new JYYLSDKDevelop(getApplicationContext()).getStartWifi());
		Button sendBtn = (Button) findViewById(R.id.sendconfig_button);
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String ssid = ssidText.getText().toString();
				String pwd = passwordText.getText().toString();
				if (ssid.equals("") || pwd.equals("")) {
					Toast.makeText(DirectSetWifiActivity.this, "请输入WiFi名称和密码", Toast.LENGTH_SHORT).show();
				} else {
					JalnoRixSDK.sharedInstance().DirectWriteWifiConfig(ssid, pwd);
				}
			}
		});
	}

	@Override
	protected void didConfigWifiSuccess() {
		Toast.makeText(this, "配置成功,门禁正在连接路由器", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void didConfigWifiFail() {
		Toast.makeText(this, "配置失败,请检查WiFi名称和密码", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void didUpdateBondWifiDeviceSuccess() {
		if (is_savedevice) {
			Toast.makeText(this, "设备已保存", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}
}
