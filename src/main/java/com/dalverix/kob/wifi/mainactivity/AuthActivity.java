/*
 * Menu screen that lists four device-authorisation functions and opens the matching screen when
 * one is tapped. onCreate wires a ListView to an AuthfunBaseAdapter over Authfun_Uslist, then
 * fills that list from the fun titles, adding a fixed description to each. The item listener maps
 * list positions 0 to 3 onto the share, visitor, share-management and handover screens. Before
 * each navigation it sets FINISH_VIEW_MODE, so onPause picks the forward animation.
 */
package com.dalverix.kob.wifi.mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalverix.kob.wifi.R;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.jalnorix.sdk.config.LogDG;
import com.kob.smartlock.adpter.AuthfunBaseAdapter;
import com.kob.smartlock.config.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthActivity extends JYYLUserModuleBaseActivity {
    private static final String TAG = "AuthActivity";
    /**
     * Only FORWARD_MODE is assigned in this class, by the item listener before each navigation.
     */
    private int FINISH_VIEW_MODE = 0;
    private ListView funlistview;
    private AuthfunBaseAdapter authfunadapter;
    private ArrayList<HashMap<String, String>> Authfun_Uslist;
    /**
     * Titles in display order; their indices must line up with the positions handled in
     * funlistview_ItemClickListener.
     */
    private String fun[] = new String[]
            {"分享设备", "访客管理", "设备分享管理", "移交设备管理权"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        ActivityCollector.addActivity(this);

        funlistview = (ListView) findViewById(R.id.fun_list);
        Authfun_Uslist = new ArrayList<>();
        // The adapter receives the same list object that initDate_funlistview_List fills only
        // afterwards.
        authfunadapter = new AuthfunBaseAdapter(Authfun_Uslist, this, 0);
        funlistview.setAdapter(authfunadapter);
        funlistview.setOnItemClickListener(new funlistview_ItemClickListener());
        initDate_funlistview_List();
    }

    private void initDate_funlistview_List() {

        // Each index gets a map with content1 as the title and content2 as its description. Only
        // cases 0 to 3 add a map, so any extra titles added to fun would not appear.
        for (int i = 0; i < fun.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            switch (i) {
                case 0:
                    map.put("content1", fun[i]);
                    map.put("content2", "分享设备给其他用户,并设定其使用期限");
                    Authfun_Uslist.add(map);
                    break;
                case 1:
                    map.put("content1", fun[i]);
                    map.put("content2", "生成访客钥匙或查看访客分享记录");
                    Authfun_Uslist.add(map);
                    break;
                case 2:
                    map.put("content1", fun[i]);
                    map.put("content2", "管理分享给其它用户的设备");
                    Authfun_Uslist.add(map);
                    break;
                case 3:
                    map.put("content1", fun[i]);
                    map.put("content2", "移交一个或多个设备的管理权给其它用户");
                    Authfun_Uslist.add(map);
                default:
                    break;
            }
        }
    }


    public class funlistview_ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the order of fun; any position outside 0 to 3 does nothing.
            switch (position) {
                case 0:
                    FINISH_VIEW_MODE = Constants.FORWARD_MODE;
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ShareDeviceToUserActivity.class);
                    startActivity(intent);
                    break;
                case 1:
                    FINISH_VIEW_MODE = Constants.FORWARD_MODE;
                    Intent intent1 = new Intent();
                    intent1.setClass(getApplicationContext(), BrowserActivity.class);
                    // The visitor page opens in BrowserActivity with action DerictUrl and a URL
                    // whose userId query parameter is the SDK's current login id.
                    intent1.putExtra("Action", "DerictUrl");
                    intent1.putExtra("URL", "https://www.jalnorix.com/vistor/vistor_type1.html?productId=YOUR_PRODUCT_ID&userId=" + JalnoRixSDK.sharedInstance().getLoginId());
                    startActivity(intent1);
                    break;
                case 2:
                    FINISH_VIEW_MODE = Constants.FORWARD_MODE;
                    Intent intent2 = new Intent();
                    intent2.setClass(getApplicationContext(), ShareMgActivity.class);
                    startActivity(intent2);
                    break;
                case 3:
                    FINISH_VIEW_MODE = Constants.FORWARD_MODE;
                    Intent intent3 = new Intent();
                    intent3.setClass(getApplicationContext(), HandoverActivity.class);
                    startActivity(intent3);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Called as the next screen comes up, so the FORWARD_MODE set by a tap makes the left-side
        // slide animation replace the default.
        if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Only logs this lifecycle step through LogDG before the normal start.
        LogDG.i(TAG, "onStart...");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate, so the collector drops this instance when it is
        // destroyed.
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
