/*
 * Shares chosen devices with one or more users for a time window. The devices are read once at
 * creation from the SDK's stored list and fill a multiple-choice list. The button builds one JSON
 * array of checked device ids and one of typed users, and checks all four inputs. It then calls
 * shareDevicesToUsers with type 0. onPushSuccess toasts and closes with the back slide, and
 * onPushFail keeps the form for another try.
 */
package com.dalverix.kob.wifi.mainactivity;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverix.kob.wifi.R;
import com.jalnorix.sdk.JYYLALLDevice;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.kob.smartlock.config.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 分享设备: the checked devices of the user go to the users typed in (phone numbers, separated by
 * ','), from the start to the end time; shareDevicesToUsers with type 0 (PUSHKEY).
 */
public class ShareDeviceToUserActivity extends JYYLUserModuleBaseActivity {
    private int FINISH_VIEW_MODE = 0;
    private ListView deviceListView;
    /**
     * Read once in onCreate; row i of the list stands for deviceList.get(i).
     */
    private List<JYYLALLDevice> deviceList;
    private EditText touserText, startText, endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device_to_user);
        ActivityCollector.addActivity(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_style1);
        ((TextView) findViewById(R.id.title_textview)).setText("分享设备");
        ((Button) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FINISH_VIEW_MODE = Constants.BACK_MODE;
                finish();
            }
        });

        deviceList = JalnoRixSDK.sharedInstance().getSQLUserDeviceList();
        ArrayList<String> names = new ArrayList<String>();
        for (JYYLALLDevice device : deviceList) {
            names.add(device.getDeviceName());
        }
        deviceListView = (ListView) findViewById(R.id.share_device_listview);
        deviceListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        touserText = (EditText) findViewById(R.id.touser_edittext);
        startText = (EditText) findViewById(R.id.starttime_edittext);
        endText = (EditText) findViewById(R.id.endtime_edittext);

        ((Button) findViewById(R.id.share_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray devices = new JSONArray();
                // Positions never checked read as false, so only ticked rows add their device id.
                SparseBooleanArray checked = deviceListView.getCheckedItemPositions();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (checked.get(i)) {
                        devices.put(deviceList.get(i).getDeviceId());
                    }
                }
                JSONArray users = new JSONArray();
                // For example, the input "a, ,b," splits into "a", " " and "b". The blank piece is
                // dropped and the rest trimmed, giving ["a","b"]. Input made only of commas or
                // spaces yields an empty array, which is rejected below.
                for (String user : touserText.getText().toString().split(",")) {
                    if (!user.trim().equals("")) {
                        users.put(user.trim());
                    }
                }
                // Start and end are sent exactly as typed, neither trimmed nor parsed; only
                // emptiness is checked.
                String start = startText.getText().toString();
                String end = endText.getText().toString();
                if (devices.length() == 0 || users.length() == 0 || start.equals("") || end.equals("")) {
                    Toast.makeText(ShareDeviceToUserActivity.this, "请选择设备并填写用户和起止时间", Toast.LENGTH_SHORT).show();
                } else {
                    // The outcome arrives through onPushSuccess or onPushFail.
                    JalnoRixSDK.sharedInstance().shareDevicesToUsers(devices.toString(), users.toString(), start, end, 0);
                }
            }
        });
    }

    @Override
    public void onPushSuccess(String pushType) {
        // pushType is not read; any success closes the screen.
        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
        FINISH_VIEW_MODE = Constants.BACK_MODE;
        finish();
    }

    @Override
    public void onPushFail(int code, String msg) {
        // The form keeps its values, so the user can correct and send again.
        Toast.makeText(this, "分享失败:" + msg, Toast.LENGTH_SHORT).show();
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
