/*
 * Manages existing shares through two linked lists. The catalog of users shared with fills the
 * upper list with "userId (count)" rows. Picking a user stores touserId and fills the lower list
 * with that user's shares. Tapping a share asks for confirmation, then sends a clear request for
 * that one device and user with shareDevicesToUsers type 3. Each completed share refresh, whether
 * started at creation or after a successful clear, comes back through onRefrashShareSuccess, which
 * rebuilds the catalog and then the selected user's shares.
 */
package com.dalverix.kob.wifi.mainactivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverix.kob.wifi.R;
import com.example.weidgt.promptAlertDialog;
import com.jalnorix.sdk.JYYLUserShare;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.kob.smartlock.config.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 设备分享管理: the users the user shares with (getUserShareCatalog); a tap on one lists the
 * devices shared with that user (getUserShareList); a tap on a device clears that share
 * (shareDevicesToUsers type 3, CLEARSHARELIST).
 */
public class ShareMgActivity extends JYYLUserModuleBaseActivity {
    private int FINISH_VIEW_MODE = 0;
    /**
     * Replaced wholesale on each loadCatalog; position i matches row i of userNames.
     */
    private ArrayList<HashMap<String, String>> catalog = new ArrayList<HashMap<String, String>>();
    private final ArrayList<String> userNames = new ArrayList<String>();
    private ArrayAdapter<String> userAdapter;
    /**
     * Replaced wholesale on each loadShareList; position i matches row i of shareNames.
     */
    private List<JYYLUserShare> shareList = new ArrayList<JYYLUserShare>();
    private final ArrayList<String> shareNames = new ArrayList<String>();
    private ArrayAdapter<String> shareAdapter;
    /**
     * The user whose shares are shown. It is null until a catalog row is tapped and is kept across
     * reloads.
     */
    private String touserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_mg);
        ActivityCollector.addActivity(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_style1);
        ((TextView) findViewById(R.id.title_textview)).setText("设备分享管理");
        ((Button) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FINISH_VIEW_MODE = Constants.BACK_MODE;
                finish();
            }
        });

        ListView userListView = (ListView) findViewById(R.id.share_user_listview);
        userAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, userNames);
        userListView.setAdapter(userAdapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's map supplies the user id, and the lower list is redrawn at once
                // from the SDK's data.
                touserId = catalog.get(position).get("userId");
                loadShareList();
            }
        });

        ListView shareListView = (ListView) findViewById(R.id.share_listview);
        shareAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shareNames);
        shareListView.setAdapter(shareAdapter);
        shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showClearDialog(shareList.get(position));
            }
        });

        // The data the SDK already holds is shown first, then fresh data is requested, and
        // onRefrashShareSuccess redraws when it arrives.
        loadCatalog();
        JalnoRixSDK.sharedInstance().refrashuserShareApi();
    }

    private void loadCatalog() {
        catalog = JalnoRixSDK.sharedInstance().getUserShareCatalog();
        userNames.clear();
        for (HashMap<String, String> user : catalog) {
            // A map holding userId u1 and count 3 becomes the row "u1 (3)".
            userNames.add(user.get("userId") + " (" + user.get("count") + ")");
        }
        userAdapter.notifyDataSetChanged();
        // The lower list is rebuilt as well, so after a refresh the selected user's rows match the
        // new data.
        loadShareList();
    }

    private void loadShareList() {
        // Starts empty, so with no user selected the lower list is cleared.
        shareList = new ArrayList<JYYLUserShare>();
        if (touserId != null) {
            shareList = JalnoRixSDK.sharedInstance().getUserShareList(touserId);
        }
        shareNames.clear();
        for (JYYLUserShare share : shareList) {
            shareNames.add(share.getDeviceName() + "  " + share.getStarttime() + " - " + share.getEndtime());
        }
        shareAdapter.notifyDataSetChanged();
    }

    private void showClearDialog(final JYYLUserShare share) {
        new promptAlertDialog(ShareMgActivity.this).builder().setTitle("提示").setMsg("取消分享 " + share.getDeviceName() + " 给 " + share.getTouserId() + "?")
                .setCancelable(false)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONArray devices = new JSONArray();
                        devices.put(share.getDeviceId());
                        JSONArray users = new JSONArray();
                        users.put(share.getTouserId());
                        // The existing share's start and end times are sent back unchanged. Each
                        // request carries one device and one user.
                        JalnoRixSDK.sharedInstance().shareDevicesToUsers(devices.toString(), users.toString(), share.getStarttime(), share.getEndtime(), 3);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    @Override
    public void onRefrashShareSuccess() {
        // Reached after the request in onCreate and after each successful clear, so a cleared row
        // drops out here.
        loadCatalog();
    }

    @Override
    public void onPushSuccess(String pushType) {
        // The share is gone on the cloud: read the shares again.
        JalnoRixSDK.sharedInstance().refrashuserShareApi();
    }

    @Override
    public void onPushFail(int code, String msg) {
        // The lists are left unchanged, so the share can be tapped and cleared again.
        Toast.makeText(this, "取消分享失败:" + msg, Toast.LENGTH_SHORT).show();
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
