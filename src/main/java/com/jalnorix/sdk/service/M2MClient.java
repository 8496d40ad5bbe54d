/*
 * Connects a host app to Wi-Fi lock devices over two paths: an MQTT broker reached through a Paho
 * async client, and a LAN service that it talks to by broadcast intents. getInstance builds one
 * process-wide instance. That instance opens preferences, registers itself as a receiver for
 * device broadcasts, builds the MQTT client and starts the LAN service. ActivityConnectDevice must
 * then succeed before subscribing or publishing. Commands go out either as broadcasts or as broker
 * JSON, and replies from both paths reach the one listener held in callbackList. Device records
 * are cached in a second preferences file as tagged string sets keyed by device id.
 */
package com.jalnorix.sdk.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import com.jalnorix.sdk.JYWifiDevice;
import com.jalnorix.sdk.JYYLSDKTools;
import com.jalnorix.sdk.JYYLWifiDeviceListener;
import com.jalnorix.sdk.JYYSDKHttpPOST;
import com.jalnorix.sdk.NetWorkUtils;
import com.jalnorix.sdk.config.LogDG;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M2MClient extends BroadcastReceiver {
	
	public static final String SERVER_HOST = "tcp://api.lockvendor.example:1883";
	/*用户MQTT连接错误*/
	private static final int CONNECT_ERROR=10001;
	/*当前无网络连接错误*/
	private static final int NETWORK_ERROR=10002;
	/**
	 * Created once in M2MConnectInit and shared by connect, subscribe, unsubscribe, publish and
	 * disconnect.
	 */
	private MqttAsyncClient client;
	/**
	 * Built together with client and reused for every connect attempt.
	 */
	private MqttConnectOptions options;
	/**
	 * Broker client id: a fixed prefix plus the stored userId; with no userId stored, string
	 * concatenation appends the literal text "null".
	 */
	private String clientid="";                                             
	/**
	 * Process-wide instance; release clears it so the next getInstance builds a fresh one.
	 */
	private static M2MClient mqttManager=null;
	/**
	 * Set while a background thread is starting the LAN service, so overlapping calls do not start
	 * it twice.
	 */
	private static boolean isStartService=false;
	/**
	 * Copy-on-write, so callback loops on broker or main threads can iterate while the listener is
	 * replaced, without ConcurrentModificationException.
	 */
	private Set<JYYLWifiDeviceListener> callbackList=new CopyOnWriteArraySet<JYYLWifiDeviceListener>(); 
	/**
	 * Static and overwritten by every getInstance call, so it holds the most recent caller's
	 * context.
	 */
	private static Context mContext;
	private static final String TAG="M2MClient";
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences wifidevicetempsharePerfs;
	/**
	 * Rebuilt as a one-element array for each successful bind before being posted.
	 */
	private JSONArray BondDeviceJsonArray=null;
	private JYYSDKHttpPOST HttpPosGet;
	/**
	 * The device id of the last MQTT send, used as the reply id when an incoming topic matches no
	 * cached device.
	 */
	private String operat_id="";
	private boolean receiverRegistered = false;
	
	/**
	 * Returns the shared client, creating it under a class lock with a second null check so that
	 * two racing first calls build only one instance. Each call first replaces the static context
	 * with the one passed in.
	 */
	public static M2MClient  getInstance(Context context){
		mContext=context;
		//单例模式
		if(null==mqttManager){
			//双重
			synchronized (M2MClient.class) {
				if(null==mqttManager)
					mqttManager=new M2MClient(context);
				LogDG.d(TAG, "synchronized mqttManager="+mqttManager);
				if(null!=mqttManager){
					return mqttManager;
				}
			}
		}else {
			LogDG.d(TAG, "else mqttManager="+mqttManager);
			return mqttManager;
		}
		return null;
	}
	
	
	/**
	 * Order matters here. Preferences must be open before clientid reads userId, and mContext must
	 * be set before registerReceiver uses it for the application context. A new instance always
	 * has no registration and no client, so it always registers and builds one; the LAN service is
	 * started last.
	 */
	public M2MClient(Context context) {
		//设置上下文全局
				if (sharedPrefs==null) {
					sharedPrefs=context.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE);
				}
				clientid = "android_APP_KEY_PLACEHOLDER_"+ sharedPrefs.getString("userId", null);
				if(wifidevicetempsharePerfs==null){
					wifidevicetempsharePerfs=context.getSharedPreferences("kobsdkcommeshareperfswifidevicetemp", Context.MODE_PRIVATE);
		       }
				if(HttpPosGet==null){
					HttpPosGet=new JYYSDKHttpPOST(context);
				}
		        //注册消息接受广播
			    mContext=context;
				if (!receiverRegistered) 
					registerReceiver(M2MClient.this);
				if (client==null)
					M2MConnectInit();
				startKBLanDeviceService(context);
	}
	
	/**
	 * Starts the LAN service on a background thread unless the activity manager already lists it
	 * or a start is in flight. isStartService is set before the thread launches and cleared only
	 * after startService returns, so calls made in that window do nothing.
	 */
	public static void startKBLanDeviceService(final Context mcontext){
			final boolean isServiceRUN=JYYLSDKTools.isServiceExisted(mcontext,"com.jalnorix.sdk.service.KBLanDeviceService");	
			if(!isServiceRUN){
				if(isStartService==false){
				isStartService=true;
				//启动LAN服务
				Thread serviceThread=new Thread(new Runnable() {
					@Override
					public void run() {
							LogDG.i(TAG, "Start service");
							Intent KBLanDeviceServiceIntent=new Intent(mcontext,KBLanDeviceService.class);
							mcontext.startService(KBLanDeviceServiceIntent);
							isStartService=false;
					}
				});
				serviceThread.start();
				}
			
			}else{
				LogDG.e(TAG, "SERVICE IS RUNING............................");
			}
	}
	
	/**
	 * True only when this process's name equals the package name, ignoring case; false when no
	 * name is found.
	 */
	public boolean isAppProcess(Context mcontext) {
	     String processName = getProcessName(mcontext);
	     return processName != null && processName.equalsIgnoreCase(mcontext.getPackageName());
	           
	}
	
	/**
	 * Scans the running app processes for the entry whose pid matches this process and returns its
	 * name, or null when none matches.
	 */
	public String getProcessName(Context context) {
        int processId = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            try {
                if (processInfo.pid != processId)
                    continue;
                processName = processInfo.processName;
                return processName;
            } catch (Exception e) {
                // Ignore the exception.
            }
        }
        return processName;

    }
	
	/**
	 * Clears earlier listeners first, so at most one listener is ever notified; after the clear
	 * the add reports true.
	 */
	public boolean setJYWifiDeviceListenerCallback(JYYLWifiDeviceListener  callback){
		if(callbackList!=null)
		callbackList.clear();
		return callbackList.add(callback);
	} 
	
	/**
	 * Builds the async client with in-memory persistence and the connect options. A clean session
	 * means the broker keeps no subscriptions across connections, so devices must be subscribed
	 * again after each connect. PushCallback is attached before any connect, so early messages are
	 * not lost. A construction error is only printed.
	 */
	private void M2MConnectInit(){
		try {
			client=new MqttAsyncClient(SERVER_HOST,clientid,new MemoryPersistence());
			options = new MqttConnectOptions();  
			options.setCleanSession(true);
		    options.setUserName("MQTT_USERNAME_PLACEHOLDER");
		    options.setPassword("MQTT_PASSWORD_PLACEHOLDER".toCharArray());
		    // 设置超时时间 单位为秒
		    options.setConnectionTimeout(2);
		    // 设置会话心跳时间 单位为秒
		    options.setKeepAliveInterval(120);
			client.setCallback(new PushCallback());
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects only when the connectivity manager reports an available network; otherwise each
	 * listener gets NETWORK_ERROR at once. The connect runs in an AsyncTask and reports through
	 * listeners, so this method returns before the outcome is known.
	 */
	public void ActivityConnectDevice(){
		LogDG.d(TAG, "开始连接MQtt");
		  if(isConnectIsNomarl()){
			  if(client!=null){
			    new ClientAsyncConnect().execute((Void)null);
			  }
		  }else{
			  for(JYYLWifiDeviceListener call : callbackList){
					if(call instanceof JYYLWifiDeviceListener)
						call.onConnectFail(NETWORK_ERROR,"network is unavailable");
			  }
		  }
	}
	
	/**
	 * Issues the non-blocking connect from a worker thread. Success and failure arrive later on
	 * Paho's callback thread. An exception thrown synchronously by connect is reported as the same
	 * CONNECT_ERROR.
	 */
	public class ClientAsyncConnect extends AsyncTask<Void,Void,Void>{
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				client.connect(options, null, new IMqttActionListener() {
					
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						for(JYYLWifiDeviceListener call : callbackList){
							if(call instanceof JYYLWifiDeviceListener)
								call.onConnectSuccess();
						}						
					}
					
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						for(JYYLWifiDeviceListener call : callbackList){
							if(call instanceof JYYLWifiDeviceListener)
								call.onConnectFail(CONNECT_ERROR,"connect error");
						}						
					}
				});
			} catch (MqttException e) {
				e.printStackTrace();
				for(JYYLWifiDeviceListener call : callbackList){
					if(call instanceof JYYLWifiDeviceListener)
						call.onConnectFail(CONNECT_ERROR,"connect error");
				}
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			
		}
		
	}
	
	/**
	 * The device id is a ';'-separated string whose third field names the topic, e.g. "a;b;c"
	 * subscribes to the user prefix plus "c". Fewer than three fields throws
	 * ArrayIndexOutOfBoundsException, which this method does not catch. The subscribe uses QoS 0
	 * and reports to listeners; a synchronous MQTT error is only logged.
	 */
	public void didSubsribe(String did){
		String topic="/usr/a/APP_ID_PLACEHOLDER/"+did.split(";")[2];
		LogDG.d(TAG, "开始订阅->"+topic);
		try {
			client.subscribe(topic, 0, mContext,new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
							call.didSubscribeSuccess();
					}
					
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
							call.didSubscribeFail(1);//订阅失败
					}
					
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
			LogDG.e(TAG, "订阅错误->"+topic);
		}
	}
	
	/**
	 * Uses the same third-field topic as didSubsribe; the result is not reported to listeners.
	 */
	public void didunSubsribe(String did){
		  String topic="/usr/a/APP_ID_PLACEHOLDER/"+did.split(";")[2];
		  try {
			client.unsubscribe(topic);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only on a connected client and keeps the client object, so a later
	 * ActivityConnectDevice can connect again with it.
	 */
	public void disconnect(){
		if(client!=null&&client.isConnected()){
		try {
			client.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Unregisters under the instance lock, so the receiver is removed at most once. It then
	 * disconnects and drops the shared instance, so the next getInstance registers and connects
	 * anew.
	 */
	public void release(){
		   synchronized (this) {
			   if (receiverRegistered == true) {
			   mContext.getApplicationContext().unregisterReceiver(this);
			   receiverRegistered = false;
			   }
			   LogDG.d(TAG, "unRegistsource");
		   }
		   disconnect();
           if(mqttManager!=null){
			mqttManager=null;
			}
	}
	
	/**
	 * Broadcasts a stop command to the LAN service, then drops the broker connection; the shared
	 * instance and the receiver stay in place.
	 */
	public void stopM2MService(){
		SendMessageBroadCaster(LanServiceConstants.STOPSERVICE,null);
		disconnect();
	}
	
	public boolean isConnected(){
		if(client!=null)
			return client.isConnected();
		else
			return false;
	}
	
	/**
	 * True when an active network exists and reports itself available; the network type name is
	 * only logged.
	 */
	private boolean isConnectIsNomarl() {
		boolean result=false;
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(info!=null&&info.isAvailable()){
			String name = info.getTypeName();
			LogDG.i(TAG, "MQTT当前网络名称："+name);
			result=true;
		}else{
			LogDG.i(TAG, "MQTT 没有可用网络");
			result=false;
		}
		return result;
	}	
	
	/**
	 * Handles what the broker pushes; connection loss has an empty handler, so no callback reports
	 * it.
	 */
	public class PushCallback implements MqttCallback {     
		
		@Override
	    public void connectionLost(Throwable cause) {           
	    }  
	    
		@Override
	    public void deliveryComplete(IMqttDeliveryToken token) {
	    	LogDG.d(TAG, "发布消息成功的回调"+token.isComplete());
	    }
	    
		@Override     
	    public void messageArrived(String topicName, MqttMessage message) throws Exception {
			LogDG.d(TAG, "接收消息=="+new String(message.getPayload()));
			 for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
							call.didReciveMessage(topicName,message.toString());
			  }
			try {
				 JSONObject messageJson=new JSONObject(message.toString());
				 if(!messageJson.isNull("ablity")){
						String controlaction=messageJson.getString("ablity"), replyId=operat_id;
						// Picks the cached device whose key ends with ';' plus the last topic
						// segment, e.g. topic ".../c" matches key "a;b;c". If several match, the
						// last one iterated wins; if none match, operat_id is used.
						for(String id : wifidevicetempsharePerfs.getAll().keySet())
							if(id.endsWith(";"+topicName.substring(topicName.lastIndexOf("/")+1))) replyId=id;
						if(controlaction.equals("open")){
						for(JYYLWifiDeviceListener call : callbackList){
							if(call instanceof JYYLWifiDeviceListener)
								call.didControlOpenSuccess(replyId);
						}
						return;	
						}					
			  }
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }     
	}
	
	/*私有队列消息传递*/
	private int sendDataWifiDeviceByMqtt(String did,String Msg){
		// Records the target for reply matching, then turns the app command {act, pr1, pr2} into
		// the broker form with a random msg_id from 0 to 99998. Only act "open" is supported. Any
		// other act, a missing field or a publish error leads to didWriteFail. The msg_id is
		// returned even when sending failed.
		operat_id=did;
		Random newrandom = new Random();
		int msgId=newrandom.nextInt(99999);
		try {
            JSONObject commandJson=new JSONObject(Msg);
	         JSONObject sendmqttMsg=new JSONObject();
		     JSONObject idJson=new JSONObject();
		     idJson.put("id", commandJson.getString("pr1"));
		     idJson.put("mg", commandJson.getString("pr2"));
		    if(commandJson.getString("act").equals("open")){
		        sendmqttMsg.put("msg_id", msgId);
		        sendmqttMsg.put("msg_type", "set");
		        sendmqttMsg.put("ablity", "open");
			    sendmqttMsg.put("body", idJson);
		    }else throw new JSONException("no MQTT form for "+commandJson.getString("act"));
			LogDG.d(TAG, "push_/dev/a/APP_ID_PLACEHOLDER/"+did.split(";")[2]+";"+sendmqttMsg.toString());
			// Published at QoS 1, not retained, to the device topic built from the third ';' field
			// of did.
			client.publish("/dev/a/APP_ID_PLACEHOLDER/"+did.split(";")[2], sendmqttMsg.toString().getBytes(), 1, false);//发送消息到控制端
		}catch (JSONException | MqttException e) {
			e.printStackTrace();
			for(JYYLWifiDeviceListener call : callbackList){
				if(call instanceof JYYLWifiDeviceListener)
					call.didWriteFail(did);
			}
		}	
		return msgId;
	}
	
	
	
	/**
	 * Stores one device as a string set keyed by its id, each element being a tag marker, a comma
	 * and the value. A set has no order, so values must be found by their tag. commit writes
	 * synchronously and replaces any earlier set for the same id.
	 */
	public void onLoadWifiDevicetoStore(JYWifiDevice wifidevice){
		  Set<String> deviceset=new HashSet<String>();
		  SharedPreferences.Editor editor1 = wifidevicetempsharePerfs.edit();		  
		  deviceset.add("$@!P$@!,"+wifidevice.getUserpermisson());
		  deviceset.add("$@!N$@!,"+wifidevice.getDevicename());
		  deviceset.add("$@!ET$@!,"+wifidevice.getEndtime());
		  deviceset.add("$@!ST$@!,"+wifidevice.getStarttime());
		  deviceset.add("$@!U$@!,"+wifidevice.getStatus());
		  deviceset.add("$@!T$@!,"+wifidevice.getDeviceType());
		  deviceset.add("$@!IP$@!,"+wifidevice.getDeviceIp());
		  deviceset.add("$@!NT$@!,"+wifidevice.getnettype());
		  LogDG.e(TAG, "sharedPrefs device id:"+wifidevice.getDeviceId());
		  editor1.putStringSet(wifidevice.getDeviceId(),deviceset);
		  editor1.commit();
	}
	
	/**
	 * Without a running LAN service, the device is written to the preferences cache instead of
	 * being handed to the service; the service start is requested first.
	 */
	public void updateUserWifiDevice(JYWifiDevice WifiDevice){
		boolean isServiceRUN=JYYLSDKTools.isServiceExisted(mContext,"com.jalnorix.sdk.service.KBLanDeviceService");
		if(!isServiceRUN){
			startKBLanDeviceService(mContext);
			onLoadWifiDevicetoStore(WifiDevice);
		}else{
		    KBLanDeviceService.updateUserWifiDevice(WifiDevice);
		}
		LogDG.d(TAG, "updateDataUserDevice");
	}
	
	/**
	 * removeAllWifiDevice is called whether or not the service was running. Starting the service
	 * happens on a separate thread, so this call can run before the start.
	 */
	public void removeDBAllWifiDevice(){
		boolean isServiceRUN=JYYLSDKTools.isServiceExisted(mContext,"com.jalnorix.sdk.service.KBLanDeviceService");
		if(!isServiceRUN){
			startKBLanDeviceService(mContext);
		}
			KBLanDeviceService.removeAllWifiDevice();
	}
	
	/**
	 * Mirrors updateUserWifiDevice: without a running service, the cached record is deleted before
	 * the start is requested.
	 */
	public void removeWifiDevice(String deviceId){
		LogDG.d(TAG, "removeDataUserDevice");
		boolean isServiceRUN=JYYLSDKTools.isServiceExisted(mContext,"com.jalnorix.sdk.service.KBLanDeviceService");
		if(!isServiceRUN){
			SharedPreferences.Editor editor1 = wifidevicetempsharePerfs.edit();
			editor1.remove(deviceId);
			editor1.commit();
			startKBLanDeviceService(mContext);
		}else{
			KBLanDeviceService.removeWifiDevice(deviceId);
		}
	}
	
	private void clearWifiDevicesharePerfs(){
		  if(wifidevicetempsharePerfs!=null){
			  SharedPreferences.Editor wDeviceEditor = wifidevicetempsharePerfs.edit();
			  wDeviceEditor.clear();
			  wDeviceEditor.commit();
		  }
	}
	
	/**
	 * Replaces the whole cache: it clears it, stores every device, then passes the list to the LAN
	 * service only when it is non-empty. It does nothing while the cache preferences are unopened.
	 */
	public void onLoadWifiDeviceListtoStore(List<JYWifiDevice> wifideviceList){
		if(wifidevicetempsharePerfs!=null){
			clearWifiDevicesharePerfs();
			for(JYWifiDevice wifidevice: wifideviceList){
				onLoadWifiDevicetoStore(wifidevice);
			}
			if(wifideviceList.size()>0)
			KBLanDeviceService.onLoadwDeviceList(wifideviceList);
		}
	}
	
	public void checkWifiDeviceisLan(JYWifiDevice WifiDevice){
		KBLanDeviceService.checkWifiDeviceisLan(WifiDevice.getDeviceId());
	}
	
	public List<JYWifiDevice> getWifiDevice(){
		return KBLanDeviceService.getWifiDevice();
	}
	
	/**
	 * Routes one command. A LAN send wraps it as {keep, msg, deviceId} in a broadcast and returns
	 * -1; an MQTT send returns the generated msg_id. Outcomes arrive later through listeners.
	 */
	public int sendDatatoWifiDevice(String deviceId, String Msg,boolean isLongconenct,boolean isLan){
		int msgId=-1;
		 if(isLan){
			  LogDG.d(TAG, "SERVICE  PUSH MESSAGE.............");
			  JSONObject msgJson= new JSONObject();
			  try {
				msgJson.put("keep",isLongconenct);
				msgJson.put("msg", Msg);
				msgJson.put("deviceId", deviceId);
				SendMessageBroadCaster(LanServiceConstants.LANWRITE,msgJson.toString());
			} catch (JSONException e) {
				LogDG.d(TAG, "LAN WRITE FAIL");
				e.printStackTrace();
			}
			 
		 }else{
			 LogDG.d(TAG, "MQTT  PUSH MESSAGE.............");
			 msgId=sendDataWifiDeviceByMqtt(deviceId,Msg);
		 }
		 return msgId;
	}
	
	/**
	 * Sends a Wi-Fi configuration message by broadcast with no device id; a "setw" reply handled
	 * by reciveDataAnalysis reports success or failure.
	 */
	public void DirectWriteWifiConfig(String msg,boolean isLongconnect){
		   JSONObject msgJson= new JSONObject();
		   try {
				msgJson.put("keep",isLongconnect);
				msgJson.put("msg", msg);
				SendMessageBroadCaster(LanServiceConstants.SETCONFIG,msgJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * The broadcast is limited to this app's package. type selects the action and value carries
	 * JSON, a user id or null.
	 */
	public void SendMessageBroadCaster(int cmId,String value){
	     Intent intent = new Intent();
	     intent.setAction(LanServiceConstants.MESSAGE_BROADCAST_FILTER);
	     intent.setPackage(mContext.getPackageName());
	     intent.putExtra("type", cmId);
		 intent.putExtra("value", value);
		 mContext.sendBroadcast(intent);
	}
	
	/**
	 * Interprets a LAN reply {act, pr1}: for "open" and "setw", a pr1 of "ok" means success and
	 * anything else means failure. Other acts and a null message produce no callback. Malformed
	 * JSON or a missing field is reported as an open failure, whatever the act.
	 */
	private void reciveDataAnalysis(String deviceId,String msg){
		try {
			if(msg!=null){
				 JSONObject resultJson=new JSONObject(msg);
				 String controlaction=resultJson.getString("act");
				 if(controlaction.equals("open")){
						if(resultJson.getString("pr1").equals("ok")){
							for(JYYLWifiDeviceListener call : callbackList){
								if(call instanceof JYYLWifiDeviceListener)
									call.didControlOpenSuccess(deviceId);
							}
							return;
						}else{
							for(JYYLWifiDeviceListener call : callbackList){
								if(call instanceof JYYLWifiDeviceListener)
									call.didControlOpenFail(deviceId);
							}
						}
					}else if(controlaction.equals("setw")){
							if(resultJson.getString("pr1").equals("ok")){
								LogDG.e(TAG, "config success。。。。。。。。。。。。。。。。。。。。。。。。");
								for(JYYLWifiDeviceListener call : callbackList){
									if(call instanceof JYYLWifiDeviceListener)
									call.didConfigWifiSuccess();
								}
							}else{
							  	for(JYYLWifiDeviceListener call : callbackList){
								  if(call instanceof JYYLWifiDeviceListener)
									call.didConfigWifiFail();
							      }
							}
					}
			 }
		 } catch (JSONException e) {
			 e.printStackTrace();
			 for(JYYLWifiDeviceListener call : callbackList){
					if(call instanceof JYYLWifiDeviceListener)
						call.didControlOpenFail(deviceId);	
						
			 }
		 }
	}

	/**
	 * Dispatches device broadcasts by their type extra. Types with no case, including
	 * DEVICELAN_CONNECT, produce no callback.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String value=null;
		int   type=-1;
		if(intent.getAction().equals(M2MConstants.DEVICE_BROADCAST_FILTER)){
			type=intent.getIntExtra("type", -1);
			value=intent.getStringExtra("value");
			String deviceId=intent.getStringExtra("deviceId");
			switch (type) {
				case M2MConstants.RECIVE_DEVICE_DATAT:
					for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
							call.didReciveMessage(deviceId,value);
					}
					// Listeners get the raw data before it is interpreted, so they see replies
					// that reciveDataAnalysis ignores too.
					reciveDataAnalysis(deviceId,value);
				return;
				// Posts the bound device to the user's list with fixed default fields and a
				// 5-character random name suffix. Listeners are told of success even if
				// preferences are missing or the JSON build fails.
				case M2MConstants.SCAN_BOND_DEVICE_SUCCESS:
					if(sharedPrefs!=null){
						try {
							    	BondDeviceJsonArray=new JSONArray();
								JSONObject json=new JSONObject();
								json.put("name", "KOB门禁_"+NetWorkUtils.getRandom(5));
								json.put("id", deviceId);
								json.put("type", "1");
								json.put("permission", "0");
								json.put("net", "1");
								json.put("piroed", "0000/00/00-0000/00/00");
								json.put("state", "0");
								BondDeviceJsonArray.put(json);
								HttpPosGet.BondupdateuserDeviceApi("insert", BondDeviceJsonArray);									
								Log.i("BOND DEVICE SUCCESS","bond success");	
							} catch (JSONException e) {
								e.printStackTrace();
						   }
				 }
					   for(JYYLWifiDeviceListener call : callbackList){
					     if(call instanceof JYYLWifiDeviceListener)
							call.didBondDeivceSuccess(deviceId);
						}
				return;
				case M2MConstants.WRITE_SUCCESS://串口写入成功
				    for(JYYLWifiDeviceListener call : callbackList){
							if(call instanceof JYYLWifiDeviceListener)
							  call.didWriteSuccess(deviceId);
				    }
				return;
				case M2MConstants.DEVICE_ISNOTLAN:
				    for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
							call.didNotonLine(deviceId);
				    }
				return;
				// A failed bind is reported both as a bind failure and as the device being off the
				// LAN, so listeners get two callbacks.
				case M2MConstants.SCAN_BOND_DEVICE_FAIL:
					   for(JYYLWifiDeviceListener call : callbackList){
						  if(call instanceof JYYLWifiDeviceListener)
							  call.didBondDeivceFail(deviceId,value);
						}
					for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
						 call.didNotonLine(deviceId);
				    }
				return;
				// A dropped LAN connection is reported exactly like a failed write.
				case M2MConstants.DEVICELAN_DISCONNECT:
				case M2MConstants.WRITE_FAIL://串口写入失败
				    for(JYYLWifiDeviceListener call : callbackList){
						if(call instanceof JYYLWifiDeviceListener)
							call.didWriteFail(deviceId);
				    }
				return;
			}
			
		}else  if(intent.getAction().equals(LanServiceConstants.SERVICE_BROADCAST_FILTER)){
          
		}
		
	}
	
	/**
	 * Asks the LAN service by broadcast to bind a device for the stored user. It returns true when
	 * the request was sent and false only when preferences were never opened; the result comes
	 * back through onReceive's bind cases.
	 */
	public boolean bondJYYLWifiDevice(){
	     String userId="";
	     boolean isLan=false;
		 if(sharedPrefs!=null){
			  userId=sharedPrefs.getString("userId", null);
			  SendMessageBroadCaster(LanServiceConstants.BONDEWIFIDEVICE,userId);
			  isLan=true;
			  LogDG.d(TAG, "START BOND DEVICE");
		 }
		 return isLan;
	}
	
	 /**
	  * Registers on the application context so the receiver is not tied to the caller's activity.
	  * From Android 13 the receiver is marked not exported; earlier versions instead require
	  * senders to hold a package-scoped permission.
	  */
	 private void registerReceiver(BroadcastReceiver r) {
		        IntentFilter filter = new IntentFilter();
		        filter.addAction(M2MConstants.DEVICE_BROADCAST_FILTER);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		        	mContext.getApplicationContext().registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		        } else {
		        	mContext.getApplicationContext().registerReceiver(r, filter,
		        			mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		        }
		        receiverRegistered = true;
	  }	
}
