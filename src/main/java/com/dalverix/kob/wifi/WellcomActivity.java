/*
 * Splash screen that stores the phone's current Wi-Fi SSID with the SDK helper and then routes by
 * login state. A logged-out user goes straight to LoginAcivity. A logged-in user triggers a BLE
 * rescan and, after a 3-second delay, gets push initialisation and an alias set before
 * MainActivity opens. getWIFISSID picks its lookup path by API level and returns null when it
 * finds nothing usable.
 */
package com.dalverix.kob.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;

import java.util.Random;

/**
 * 程序首界面启动界面
 * 1.获取当前手机连接的wifi名称,用于识别当前手机网络中需要匹配的网关设备
 * 2.判断当前用户登录状态,以便于快速跳转;如果已经登录,重新扫描BLE设备并设置极光别名
 */

public class WellcomActivity extends JYYLUserModuleBaseActivity {
    private JYYLSDKDevelop SDKDevelop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellcom);
        // Built from the application context; it serves both the login check here and the user id
        // read later in the delayed runnable.
        SDKDevelop = new JYYLSDKDevelop(getApplicationContext());//获得sdk相关对象
        if (!SDKDevelop.isLogined()) {
            String ssid=getWIFISSID();
            // A null SSID or one containing ESP_ skips setStartWifi entirely.
            if(ssid!=null&&!ssid.contains("ESP_")){
                SDKDevelop.setStartWifi(ssid);
            }
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginAcivity.class);
            startActivity(intent);
            finish();
        } else {
            /**获取wifi连接网络**/
            String ssid=getWIFISSID();
            if(ssid!=null&&!ssid.contains("ESP_")){
                SDKDevelop.setStartWifi(ssid);
            }
            /**重新扫描BLE设备**/
            JalnoRixSDK.sharedInstance().restartScandBLEDevice();
            UiDelaySkip();
        }
    }
    /**
     * get wifi ssid
     */
    public String getWIFISSID() {
        String strSsid = null;

        // The bounds exclude both O and P, so this branch covers only API 27 (O_MR1) and reads the
        // SSID from the active network's extra info; every other level uses WifiManager below.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O&&Build.VERSION.SDK_INT<Build.VERSION_CODES.P){
            //API 27 通过当前网络信息获取SSID
            if(Build.VERSION.SDK_INT==Build.VERSION_CODES.O_MR1){
                ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (conManager != null) {
                    // The SSID is taken only when Wi-Fi is connected, the active network reports
                    // connected and its extra info is present; otherwise null is returned.
                    NetworkInfo.State wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    if (wifi == NetworkInfo.State.CONNECTED) {
                        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
                        if (netInfo.isConnected()) {
                            if(netInfo.getExtraInfo()!=null){
                                strSsid = netInfo.getExtraInfo();
                                strSsid = strSsid.replace("\"", "");
                            }
                        }
                    }
                }
            }
        }else {
            WifiManager mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
               // Below KitKat the SSID is kept as returned; from KitKat on, quote marks are
               // stripped, so "Home" becomes Home.
               if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                   strSsid = mWifiInfo.getSSID();
               }else {
                   strSsid = mWifiInfo.getSSID();
                   strSsid = strSsid.replace("\"", "");
               }
               // The comparison uses the raw getSSID value, so a WifiManager.UNKNOWN_SSID result
               // yields null regardless of any quote stripping.
               if (WifiManager.UNKNOWN_SSID.equals(mWifiInfo.getSSID())) strSsid = null;
            }
        }
        return strSsid;
    }

    //3s延迟跳转
    private void UiDelaySkip() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // If the activity is already finishing when the 3000 ms delay ends, push setup and
                // navigation are skipped.
                if (isFinishing()) return;
                JPushInterface.init(WellcomActivity.this);//极光初始化操作
                Random rand=new Random();
                // nextInt(10) yields a sequence number from 0 to 9 for the alias call; the alias
                // itself is the user id stored by the SDK helper.
                int tag=rand.nextInt(10);
                JPushInterface.setAlias(WellcomActivity.this,tag,SDKDevelop.getuserId());//极光别名设置
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        };
        handler.postDelayed(runnable, 3000);
    }

}
