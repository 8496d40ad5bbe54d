/*
 * Shows the list of user messages for one category. The "mg_type" intent extra picks the title
 * ("0", "1", "2", with null falling back to the system title) and is passed to the SDK to fetch
 * the messages. Each message is copied into a ChatMsgEntity row shown by ChatMsgViewAdapter. Item
 * clicks and the ListonClick callback do nothing, and FINISH_VIEW_MODE, set by the back button,
 * picks the exit animation in onPause.
 */
package com.dalverix.kob.wifi.mainactivity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverix.kob.wifi.R;
import com.example.widget.swipelist.ChatMsgEntity;
import com.example.widget.swipelist.ChatMsgViewAdapter;
import com.example.widget.swipelist.ListItemClickHelp;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.JYYLUserMessage;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLMessageMouduleBaseActivity;
import com.kob.smartlock.config.Constants;

import java.util.ArrayList;
import java.util.List;

public class ChatViewActivity extends JYYLMessageMouduleBaseActivity implements ListItemClickHelp{
	
	private int FINISH_VIEW_MODE = 0;
    private ListView mListView;
    private ChatMsgViewAdapter mAdapter;
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
  
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_view);
		ActivityCollector.addActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_style1);
		TextView title_textview = (TextView) findViewById(R.id.title_textview);
		String Mgtype = getIntent().getStringExtra("mg_type");
        // A non-null value other than "0", "1" or "2" leaves the title as the layout set it.
        if (Mgtype != null) {
    		if (Mgtype.equals("0") == true) {
                title_textview.setText("管理消息");
    		}else if (Mgtype.equals("1") == true) {
                title_textview.setText("消息通知");
    		}else if (Mgtype.equals("2") == true) {
                title_textview.setText("系统消息");
    		}
        }else {
            title_textview.setText("系统消息");	
        }
        Button Back_button = (Button) findViewById(R.id.back_button);
        Back_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				FINISH_VIEW_MODE = Constants.BACK_MODE;
				finish();
			}
        });
		// initView must run first, because initData sets the adapter on mListView.
		initView();
		initData(Mgtype);
	}
    
    public void initView() {
        mListView = (ListView) findViewById(R.id.chatviewlistview);
    }

    /**
     * Copies each message's sender, time, content, URL and status into a new entity, marks it with
     * setMsgType(true) and the category string, and appends it to mDataArrays. A second call would
     * add the rows again. A null MgType is passed to the SDK unchanged.
     */
    public void initData(String MgType) {
		List<JYYLUserMessage> Msglist = JalnoRixSDK.sharedInstance().getuserMessageApi(MgType);
		for(int i=0;i<Msglist.size();i++) {
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setName(Msglist.get(i).getMsgSender());
			entity.setMsgType(true);
			entity.setDate(Msglist.get(i).getMsgTime());
			entity.setMessage(Msglist.get(i).getMsgContent());
			entity.setmsgType(MgType);
			entity.setMsgUri(Msglist.get(i).getMsgUrl());
			entity.setMsgstatus(Msglist.get(i).getMsgstatus());
			mDataArrays.add(entity);
		}
    	// Passing this as the ListItemClickHelp routes row callbacks to ListonClick.
    	mAdapter = new ChatMsgViewAdapter(ChatViewActivity.this, mDataArrays,this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ChatListClickListener());
    }

	@Override
	protected void onPause() {
		// Uses the right-slide animation after the back button and the left-slide one for
		// FORWARD_MODE.
		if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		} else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
		super.onPause();
	}
	
	public class ChatListClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}

	@Override
	public void ListonClick(int option, boolean state) {
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters from ActivityCollector so it no longer holds this finished activity.
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}
}
