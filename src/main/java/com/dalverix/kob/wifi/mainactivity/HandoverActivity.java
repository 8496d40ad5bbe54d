/*
 * Hands management of chosen devices to another user. The devices are read once at creation from
 * the SDK's stored list and fill a multiple-choice list in the same order. The button collects the
 * checked device ids into a JSON array and sends it, with the trimmed target user, to
 * handOverDevicePermission. onHandOverSuccess closes the screen with the back slide, and
 * onHandOverFail leaves it open for another try.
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
 * 移交设备管理权: the checked devices of the user are handed over to the user typed in
 * (handOverDevicePermission).
 */
public class HandoverActivity extends JYYLUserModuleBaseActivity {
    private int FINISH_VIEW_MODE = 0;
    private ListView deviceListView;
    /**
     * Read once in onCreate and never refreshed; its order defines the row positions.
     */
    private List<JYYLALLDevice> deviceList;
    private EditText touserText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handover);
        ActivityCollector.addActivity(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_style1);
        ((TextView) findViewById(R.id.title_textview)).setText("移交设备管理权");
        ((Button) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FINISH_VIEW_MODE = Constants.BACK_MODE;
                finish();
            }
        });

        deviceList = JalnoRixSDK.sharedInstance().getSQLUserDeviceList();
        ArrayList<String> names = new ArrayList<String>();
        // Names are added in list order, so row i stands for deviceList.get(i).
        for (JYYLALLDevice device : deviceList) {
            names.add(device.getDeviceName());
        }
        deviceListView = (ListView) findViewById(R.id.handover_device_listview);
        deviceListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        touserText = (EditText) findViewById(R.id.touser_edittext);

        ((Button) findViewById(R.id.handover_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray devices = new JSONArray();
                // Positions never checked read as false and are skipped. If rows 0 and 2 are
                // checked, devices becomes a two-element JSON array of those devices' ids.
                SparseBooleanArray checked = deviceListView.getCheckedItemPositions();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (checked.get(i)) {
                        devices.put(deviceList.get(i).getDeviceId());
                    }
                }
                // Trimmed, so surrounding spaces neither pass the empty check nor get sent.
                String touser = touserText.getText().toString().trim();
                if (devices.length() == 0 || touser.equals("")) {
                    Toast.makeText(HandoverActivity.this, "请选择设备并填写移交的用户", Toast.LENGTH_SHORT).show();
                } else {
                    // The outcome arrives through onHandOverSuccess or onHandOverFail.
                    JalnoRixSDK.sharedInstance().handOverDevicePermission(touser, devices.toString());
                }
            }
        });
    }

    @Override
    public void onHandOverSuccess() {
        Toast.makeText(this, "移交成功", Toast.LENGTH_SHORT).show();
        // Setting BACK_MODE before finish makes onPause use the right-slide exit.
        FINISH_VIEW_MODE = Constants.BACK_MODE;
        finish();
    }

    @Override
    public void onHandOverFail(int code, String msg) {
        // code is not shown, and the selections and typed user stay as they were.
        Toast.makeText(this, "移交失败:" + msg, Toast.LENGTH_SHORT).show();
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
