/*
 * Runs the screen that binds a Wi-Fi door device. On resume it checks the location permissions and
 * requests them once if they are missing. Otherwise it shows a progress dialog and starts a
 * background thread that polls the phone's SSID and posts message 0 or 1 to uiHandle; that handler
 * either closes the dialog or asks the user to join an ESP_ hotspot. The bind button asks the SDK
 * singleton to bond, and the base class then calls didBondDeivceSuccess, didBondDeivceFail or
 * didUpdateBondWifiDeviceSuccess, each of which ends in a dialog or finish(). FINISH_VIEW_MODE,
 * set by the back button, picks the exit animation in onPause.
 */
package com.dalverix.kob.wifi.mainactivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalverix.kob.wifi.R;
import com.example.weidgt.promptAlertDialog;
import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYBondWifiDeivceBaseAcivity;
import com.kob.smartlock.config.Constants;

@SuppressLint("HandlerLeak")
public class BondWifiDeviceActivity extends JYYBondWifiDeivceBaseAcivity {
	/**
	 * Becomes Constants.BACK_MODE only when the title bar back button is pressed; onPause reads it
	 * to pick the slide animation.
	 */
	private int FINISH_VIEW_MODE = 0;
	/**
	 * Set only in didBondDeivceSuccess, and sent to DirectSetWifiActivity as the "save_device"
	 * extra.
	 */
	private boolean is_bondsuccess = false;
	private WifiManager wifiMgr;
	private final int REQUESTCODE = 1;
	/**
	 * Keeps onResume from re-requesting permissions on every resume; after one request, a denial
	 * does not prompt again until onDestroy clears it.
	 */
	private boolean is_show = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must precede setContentView or Android throws; setFeatureInt below
		// then installs the custom title layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bond_wifi_device);
		ActivityCollector.addActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_style4);
		Button backBtn = (Button) findViewById(R.id.back_button);
		TextView title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setText("添加设备");
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FINISH_VIEW_MODE = Constants.BACK_MODE;
				finish();
			}      
		});
		
		
		// Hands the current SSID to the SDK helper only when it is known and is not an ESP_
		// hotspot name.
		JYYLSDKDevelop SDKDevelop = new JYYLSDKDevelop(getApplicationContext());
		String wifiName = getWIFISSID();
		if (wifiName !=null && wifiName.contains("ESP_") == false) {
			SDKDevelop.setStartWifi(wifiName);
		}
		
		Button configWifi_btn = (Button) findViewById(R.id.scanbond_button);
		configWifi_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On true the progress dialog is left showing; didUpdateBondWifiDeviceSuccess
				// cancels it. On false the notice dialog closes the screen whichever button is
				// pressed.
				if (JalnoRixSDK.sharedInstance().bondJYYLWifiDevice() == true) {
					setProgressDialog("开始搜索设备....",false,false);
					progressDialog.show();
				}else {
					showConfigNoticeDialog("提示","绑定失败,请在机器上按\"#000000#\"重启,等待1分钟后重试！");

				}
			}
		});
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);	
        
        // Closes any progress dialog before the result is reported.
        if (progressDialog != null) {
			progressDialog.dismiss();
		}

        switch (requestCode) {
	        case REQUESTCODE:
	            // An empty grantResults array means the request was interrupted, and it is treated
	            // the same as a denial. Index 0 is the Wi-Fi state, 1 and 2 are the locations.
	            if(grantResults.length <= 0 || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
	    			showgetPermissionDialog("提示", "您还没有获取到WiFi使用权限,请前往<权限管理>打开<定位>和<WiFi>权限！");
	            }
	        // REQUESTCODE falls through into default, which only breaks, so nothing more runs.
	        default :
	        	break;
	    }
    }
    
	/**
	 * The dialog cannot be cancelled, so the user must either open the app's settings page or
	 * close this screen.
	 */
	private void showgetPermissionDialog(String title,String msg) {
		new promptAlertDialog(BondWifiDeviceActivity.this).builder().setTitle(title).setMsg(msg).setCancelable(false)
		.setPositiveButton("立即设置", new OnClickListener() {
			@Override
			public void onClick(View v) {
				getAppDetailSettingIntent(BondWifiDeviceActivity.this);
			}
		})
		.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}).show();
	}
	
	
	/**
	 * On GINGERBREAD and later this uses the app-details settings action with a package: URI. On
	 * FROYO and earlier it names the InstalledAppDetails component and passes the package name as
	 * an extra. NEW_TASK lets the intent start from any context.
	 */
	private void getAppDetailSettingIntent(Context context){
	    Intent intent = new Intent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
	      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
	      intent.setData(Uri.fromParts("package", getPackageName(), null));
	    } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
	      intent.setAction(Intent.ACTION_VIEW);
	      intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
	      intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
	    }
	   startActivity(intent);
	}
	
	/**
	 * Returns true below M. On M and later it uses Context.checkSelfPermission when the app
	 * targets M or higher, and PermissionChecker otherwise. If the package lookup fails,
	 * targetSdkVersion stays 0 and the PermissionChecker path is taken.
	 */
	public boolean selfPermissionGranted(Context context,String permission) {
	    // For Android < Android M, self permissions are always granted.
	    boolean result = true;
	    int targetSdkVersion = 0;
	    try {
	        final PackageInfo info = context.getPackageManager().getPackageInfo(
	                context.getPackageName(), 0);
	        targetSdkVersion = info.applicationInfo.targetSdkVersion;
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        if (targetSdkVersion >= Build.VERSION_CODES.M) {
	            // targetSdkVersion >= Android M, we can
	            // use Context#checkSelfPermission
	            result = context.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED;
	        } else {
	            // targetSdkVersion < Android M, we have to use PermissionChecker
	            result = PermissionChecker.checkSelfPermission(context, permission)== PermissionChecker.PERMISSION_GRANTED;
	        }
	    }

	    return result;
	}  

	
	/**
	 * Both buttons finish the activity, so the dialog only informs the user before leaving.
	 */
	private void showConfigNoticeDialog(String title,String notice) {
		new promptAlertDialog(BondWifiDeviceActivity.this).builder().setTitle(title).setMsg(notice).setCancelable(false)
		.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		})
		.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}).show();
	}
	
	/**
	 * On Android 9 and later, a disabled GPS provider shows a notice whose buttons close the
	 * screen. It is posted through runOnUiThread because getWIFISSID, which calls this, also runs
	 * on the polling thread.
	 */
	private void initGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			//如果是9.0以上，需要检测手机GPS的功能是否打开
			if(!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showConfigNoticeDialog("提示","您的手机为9.0以上版本,请打开手机GPS！");
					}
				});
			}
		}
	}
	
	/**
	 * Returns the current SSID without quotes, or null when it cannot be read. For example, a raw
	 * "\"ESP_1234\"" becomes ESP_1234. Below KITKAT the name is returned unchanged.
	 */
	public String getWIFISSID() {
		String SSID = null;
		initGPS();
		// Only API 27 lies strictly between O and P, so there the name comes from the active
		// network's extra info. Every other version reads WifiManager's connection info, and only
		// while Wi-Fi is enabled.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
				//判断wifi是否已连接
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if(connManager !=null) {
					State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
					if (wifi == State.CONNECTED) { 
						NetworkInfo wifiInfo = connManager.getActiveNetworkInfo();
						if(wifiInfo.isConnected() && wifiInfo.getExtraInfo() != null) {
							SSID = wifiInfo.getExtraInfo().replace("\"","");
						}
					}
				}
			}
		}else {
	        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        if(mWifiManager != null){  
	            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {  
	                WifiInfo info = mWifiManager.getConnectionInfo();  
	                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
	                	SSID = info.getSSID();
	                }else {
	                	SSID =  info.getSSID().replace("\"","");
	                }
	                // Compares the unstripped name, so the placeholder for an unreadable SSID
	                // becomes null and the poller keeps trying.
	                if (WifiManager.UNKNOWN_SSID.equals(info.getSSID())) SSID = null;
	                
	            }  
	        }  
		}
		return SSID;
}
	
	
    private void skiptoWifiSeting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);//进入无线网络配置界面
        startActivity(intent);
    }
	
    
    
    
	/**
	 * "去设置" opens Wi-Fi settings and leaves this activity alive, so onResume polls again on
	 * return. The other button opens the help page in BrowserActivity and finishes.
	 */
	private void checkwifilinkAlert(String title,String notice) {
		new promptAlertDialog(BondWifiDeviceActivity.this).builder().setTitle(title).setMsg(notice).setCancelable(false)
		.setPositiveButton("去设置", new OnClickListener() {
			@Override
			public void onClick(View v) {
				skiptoWifiSeting();
				
			}
		})
		.setNegativeButton("先看教程", new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), BrowserActivity.class);
				intent.putExtra("Action", "DerictUrl");
				intent.putExtra("URL", "http://www.help-portal.example/help/normal_help_index.html");
				startActivity(intent);
				finish();
			}
		}).show();
	}
	
	
	/**
	 * Both buttons leave this screen; the help button first opens the help page in
	 * BrowserActivity.
	 */
	private void checkbondFailAlert(String title,String notice) {
		new promptAlertDialog(BondWifiDeviceActivity.this).builder().setTitle(title).setMsg(notice).setCancelable(false)
		.setPositiveButton("放弃绑定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		})
		.setNegativeButton("帮助", new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), BrowserActivity.class);
				intent.putExtra("Action", "DerictUrl");
				intent.putExtra("URL", "http://www.help-portal.example/help/normal_help_index.html");
				startActivity(intent);
				finish();
			}
		}).show();
	}

	
	/**
	 * The positive button carries is_bondsuccess to DirectSetWifiActivity before finishing; the
	 * negative button just finishes.
	 */
	private void configLinkWifiRouterAlert(String title,String notice) {
		new promptAlertDialog(BondWifiDeviceActivity.this).builder().setTitle(title).setMsg(notice).setCancelable(false)
		.setPositiveButton("立即配置", new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =  new Intent();
				intent.putExtra("save_device", is_bondsuccess);
				intent.setClass(BondWifiDeviceActivity.this, DirectSetWifiActivity.class);
				startActivity(intent);
				finish();
			}
		})
		.setNegativeButton("不配置", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		}).show();
	}
	
	@Override
	protected void didUpdateBondWifiDeviceSuccess() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		finish();

	}
	@Override
	protected void didBondDeivceSuccess(String did) {
		is_bondsuccess = true;
		configLinkWifiRouterAlert("提示","绑定成功,是否立即配置连接路由器?");
	}

	
	@Override
	protected void didBondDeivceFail(String did,String msg) {
		if (msg.equals("unpermission") == true) {
			checkbondFailAlert("提示","您没有绑定该设备的权限,若有疑问请查看帮助,查看帮助前请先断开与门禁的网络连接！");
		}else {
			checkbondFailAlert("提示","绑定失败,若有疑问请查看帮助,查看帮助前请先断开与门禁的网络连接！");
		}
	}	
	
	// 0: connected to the device's ESP_ hotspot, 1: not connected to it
	Handler uiHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after finish(), so no dialog is attached to a closing
            // window.
            if (isFinishing()) return;
            switch (msg.what) {
            case 0:
    			if (progressDialog != null) {
    				progressDialog.cancel();
    			}
            	break;
            case 1:
            	checkwifilinkAlert("提示","请设置手机连接ESP_XXXX的WiFi");
    			if (progressDialog != null) {
    				progressDialog.cancel();
    			}
            	break;
            }
        }
    };
	
    
	
	/**
	 * Polls getWIFISSID on a background thread. The first non-null name posts message 0 (ESP_
	 * hotspot) or 1 after 500 ms. Four null reads in a row post 1 at once: cnt goes 1, 2, 3 with a
	 * 1 s sleep after each, and at 4 the check passes, about 3 s in.
	 */
	Runnable checkWificonnectState = new Runnable() {
		int cnt = 0;
		@Override
		public void run() {
			// Resets the count because each onResume starts a new thread on this same Runnable.
			cnt = 0;
			try {
				while(true) {
					String linkWifiName = getWIFISSID();
					if (linkWifiName != null) {
						if (linkWifiName.contains("ESP_")) {
							uiHandle.sendMessageDelayed(uiHandle.obtainMessage(0), 500);
						}else {
							uiHandle.sendMessageDelayed(uiHandle.obtainMessage(1), 500);
						}						
						return;
					}
					cnt++;
					// 多次读取不到wifi名称时提示
					if (cnt >3) {
						uiHandle.sendMessageDelayed(uiHandle.obtainMessage(1), 0);
						return;
					}

					// An interrupt during the sleep lands in the catch and ends the thread without
					// posting a message.
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    
    
	@Override
	protected void onResume() {
		super.onResume();
		// A missing coarse or fine location permission triggers the request; only with both
		// granted does the SSID check start.
		if ((selfPermissionGranted(BondWifiDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == false) ||(selfPermissionGranted(BondWifiDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == false)) {
            if (is_show == false) {
            	 // ACCESS_WIFI_STATE is listed first, so grantResults indexes 1 and 2 are the two
            	 // location results.
            	 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, REQUESTCODE);
            	 is_show = true;
            }
		}else {
    		setProgressDialog("检查配置....",false,false);
    		progressDialog.show();	
			// Each resume, including a return from Wi-Fi settings, starts a fresh check thread.
			new Thread(checkWificonnectState).start();
		}
	}

	@Override
	protected void onPause() {
		// Picks the slide animation for the closing transition from the mode the back button set.
		if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		} else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
		super.onPause();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Finishes on back key down and still passes the event on to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public void onDestroy() {
    	// Dismisses the dialog before the window goes away, unregisters from ActivityCollector,
    	// and clears is_show for a later instance.
    	if (progressDialog != null) {
			progressDialog.dismiss();
		}
    	ActivityCollector.removeActivity(this);
    	is_show = false;
		super.onDestroy();
	}

}
