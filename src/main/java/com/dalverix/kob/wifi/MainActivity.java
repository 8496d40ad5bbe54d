/*
 * Lists the signed-in user's BLE and Wi-Fi locks and opens one on a tap. onCreate registers two
 * SDK listeners, then asks the SDK to refresh devices and messages and to connect.
 * onRefrashDeviceSuccess and onResume rebuild the rows from the SDK's current lists. A tap calls
 * the lock's controlOpenLock, whose return code gives an immediate toast, and the listeners later
 * toast the lock's own answer. The other buttons open the bonding, authorization and message
 * screens, or log out by closing the SDK, finishing every collected activity and starting the
 * login screen.
 */
package com.dalverix.kob.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalverix.kob.wifi.mainactivity.AuthActivity;
import com.dalverix.kob.wifi.mainactivity.BondWifiDeviceActivity;
import com.dalverix.kob.wifi.mainactivity.ChatViewActivity;
import com.jalnorix.bluetooth.JYBLEDevice;
import com.jalnorix.bluetooth.JYYLBLEDeviceListener;
import com.jalnorix.sdk.JYWifiDevice;
import com.jalnorix.sdk.JYYLALLDevice;
import com.jalnorix.sdk.JYYLWifiDeviceListener;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.jalnorix.sdk.config.SDKConstants;
import com.kob.smartlock.config.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: the user's BLE and Wi-Fi locks (a tap opens one), and the ways to bonding, authorization,
 * messages and log-out.
 */
public class MainActivity extends JYYLUserModuleBaseActivity {
    /**
     * skipTo sets this to FORWARD_MODE so onPause slides left. 0 keeps the default animation.
     */
    private int FINISH_VIEW_MODE = 0;
    private ListView deviceListView;
    // JYBLEDevice or JYWifiDevice, in the order of the rows
    private final List<Object> devices = new ArrayList<Object>();
    /**
     * Display names, index-aligned with devices. Both lists are refilled together only in
     * loadDeviceList.
     */
    private final ArrayList<String> deviceNames = new ArrayList<String>();
    /**
     * The adapter is backed by deviceNames, so notifyDataSetChanged after that list is edited
     * redraws the rows.
     */
    private ArrayAdapter<String> deviceAdapter;

    private final JYYLWifiDeviceListener wifiDeviceListener = new JYYLWifiDeviceListener() {
        // Wi-Fi locks away from the LAN answer over the cloud, on their subscribed topics.
        @Override
        public void onConnectSuccess() {
            // Runs when the cloud connection is up and subscribes every Wi-Fi lock the SDK holds.
            // A null list skips the loop.
            List<JYWifiDevice> wifiList = JalnoRixSDK.sharedInstance().getWifiDeviceList();
            for (int i = 0; wifiList != null && i < wifiList.size(); i++) {
                JalnoRixSDK.sharedInstance().didSubsribe(wifiList.get(i).getDeviceId());
            }
        }

        // A send over the cloud fails inside controlOpenLock(): shown after its 正在开门...
        @Override
        public void didWriteFail(String deviceId) {
            // post adds the toast to the UI thread's queue. The failing send runs inside the tap
            // handler, so this toast only runs after that handler has queued its own.
            deviceListView.post(new Runnable() {
                @Override
                public void run() {
                    showResult("开门失败");
                }
            });
        }

        @Override
        public void didControlOpenSuccess(String deviceId) {
            showResult("开门成功");
        }

        @Override
        public void didControlOpenFail(String deviceId) {
            showResult("开门失败");
        }

        @Override
        public void didNotonLine(String deviceId) {
            showResult("设备不在线");
        }
    };

    private final JYYLBLEDeviceListener bleDeviceListener = new JYYLBLEDeviceListener() {
        @Override
        public void didBLEConnectFail(String mac) {
            showResult("连接设备失败");
        }

        @Override
        public void didBLEWriteFail(String deviceId) {
            showResult("开门失败");
        }

        @Override
        public void didBLEReciveData(String deviceId, String hexData) {
            // The lock's answer to the open command 01: FE 01 <result> ..., result 00 is done.
            if (hexData.startsWith("FE 01 ")) {
                // The hex bytes are separated by single spaces. For example, "FE 01 00 3C" toasts
                // 开门成功, "FE 01 02 3C" toasts 开门失败, and "FE 03 00 3C" toasts nothing.
                showResult(hexData.startsWith("FE 01 00 ") ? "开门成功" : "开门失败");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityCollector.addActivity(this);
        deviceListView = (ListView) findViewById(R.id.device_listview);
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, deviceNames);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly. This holds because loadDeviceList appends to
                // devices and deviceNames in the same order. Anything that is not a JYBLEDevice is
                // cast to JYWifiDevice.
                Object device = devices.get(position);
                int code;
                if (device instanceof JYBLEDevice) {
                    code = ((JYBLEDevice) device).controlOpenLock();
                } else {
                    code = ((JYWifiDevice) device).controlOpenLock();
                }
                // The code decides only the first toast. The real open result arrives later
                // through the listeners.
                showOpenCode(code);
            }
        });

        ((Button) findViewById(R.id.bond_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTo(new Intent(getApplicationContext(), BondWifiDeviceActivity.class));
            }
        });
        ((Button) findViewById(R.id.auth_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTo(new Intent(getApplicationContext(), AuthActivity.class));
            }
        });
        // One listener class serves all three message buttons. Each carries the type that
        // ChatViewActivity receives as the mg_type extra.
        findViewById(R.id.mgmsg_button).setOnClickListener(new MessageClickListener(SDKConstants.MG_MESSAGE));
        findViewById(R.id.noticemsg_button).setOnClickListener(new MessageClickListener(SDKConstants.MG_NOCTION));
        findViewById(R.id.sysmsg_button).setOnClickListener(new MessageClickListener(SDKConstants.MG_BRODCASTER_SYSTEM));
        ((Button) findViewById(R.id.logout_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SDK is closed first, then every activity in ActivityCollector is finished,
                // and only then is the login screen started from the application context.
                JalnoRixSDK.sharedInstance().close();
                ActivityCollector.finishAll();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginAcivity.class);
                startActivity(intent);
            }
        });

        // The listeners are set before the refresh and connect calls, so callbacks caused by those
        // calls reach this screen's handlers.
        JalnoRixSDK.sharedInstance().setJYWifiDeviceListenerCallback(wifiDeviceListener);
        JalnoRixSDK.sharedInstance().setJYBLEDeviceListenerCallback(bleDeviceListener);
        JalnoRixSDK.sharedInstance().refrashuserDeviceApi();
        JalnoRixSDK.sharedInstance().refrashuserMessageApi();
        JalnoRixSDK.sharedInstance().ActivityConnectDevice();
    }

    private class MessageClickListener implements View.OnClickListener {
        private final String mgType;

        MessageClickListener(String mgType) {
            this.mgType = mgType;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ChatViewActivity.class);
            intent.putExtra("mg_type", mgType);
            skipTo(intent);
        }
    }

    private void skipTo(Intent intent) {
        // This screen stays on the back stack; only the exit animation changes.
        FINISH_VIEW_MODE = Constants.FORWARD_MODE;
        startActivity(intent);
    }

    /** The locks as the SDK has them now; either list is null when there is none. */
    private void loadDeviceList() {
        // Both lists are emptied and refilled in one pass, BLE locks first. With two BLE locks and
        // one Wi-Fi lock, rows 0 and 1 are BLE and row 2 is Wi-Fi.
        devices.clear();
        deviceNames.clear();
        List<JYBLEDevice> bleList = JalnoRixSDK.sharedInstance().getBLEDeviceList();
        if (bleList != null) {
            for (JYBLEDevice device : bleList) {
                devices.add(device);
                deviceNames.add(device.getdevicename());
            }
        }
        List<JYWifiDevice> wifiList = JalnoRixSDK.sharedInstance().getWifiDeviceList();
        if (wifiList != null) {
            for (JYWifiDevice device : wifiList) {
                devices.add(device);
                deviceNames.add(device.getDevicename());
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * The code of controlOpenLock: judgeIsInvalid's refusals 1, 2, 4, 5; otherwise the command was
     * sent (a Wi-Fi lock returns the message id instead) and the listeners tell the result.
     */
    private void showOpenCode(int code) {
        switch (code) {
            case 1:
                showResult("设备已被禁用");
                break;
            case 2:
                showResult("钥匙已过期");
                break;
            case 4:
                showResult("没有开门权限");
                break;
            case 5:
                showResult("钥匙还未生效");
                break;
            default:
                // For example, 4 toasts 没有开门权限. A 0, or a Wi-Fi message id such as 57, toasts
                // 正在开门...
                showResult("正在开门...");
                break;
        }
    }

    // The lock listeners may answer from another thread.
    private void showResult(final String msg) {
        // runOnUiThread runs the toast at once when the caller is already on the UI thread, and
        // queues it there otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRefrashDeviceSuccess(List<JYYLALLDevice> list) {
        // The list argument is not read; the rows are rebuilt from the SDK's BLE and Wi-Fi
        // getters.
        loadDeviceList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every return to the front, so this screen's listeners are back in place
        // after other screens. The reload also shows locks bonded in the meantime.
        JalnoRixSDK.sharedInstance().setJYWifiDeviceListenerCallback(wifiDeviceListener);
        JalnoRixSDK.sharedInstance().setJYBLEDeviceListenerCallback(bleDeviceListener);
        loadDeviceList();
    }

    @Override
    protected void onPause() {
        if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
