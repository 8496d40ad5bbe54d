/*
 * Runs as a sticky foreground Android service that finds the user's registered Wi-Fi devices on
 * the local network and exchanges text messages with them over TCP. A 500 ms Timer task keeps
 * waiting for UDP datagrams on port 5785. Each datagram is unpacked into a device, and if its id
 * matches the user device list loaded from SharedPreferences, that device is placed in the around
 * list with the sender's IP. A write request pauses scanning, connects to port 7461 at that IP,
 * runs the exchange on a worker thread and reports replies, timeouts and failures to a main-looper
 * Handler, which broadcasts them with M2MConstants codes and restarts scanning. Both device lists,
 * the preferences handle and the bond and connection flags are static, so all instances and the
 * static helpers share them.
 */
package com.jalnorix.sdk.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.dalverix.kob.wifi.R;
import com.jalnorix.sdk.JYWifiDevice;
import com.jalnorix.sdk.JYYLSDKTools;
import com.jalnorix.sdk.config.LogDG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class KBLanDeviceService extends Service implements
		ScreenListener.ScreenStateListener,
		LanMessageListener.LanMessageReciveListener {

	private static final String TAG = "KBLanDeviceService";
	/**
	 * Foreground notification id; onDestroy cancels the notification through the same id.
	 */
	private static final int NOTICE_ID = 1124;
	// 定义了wifi最大扫描的周期
	private static final int WIFISEACH_PEROID = 90;

	/**
	 * Reacts to Wi-Fi radio and connection changes: losing either stops the UDP scan and empties
	 * the around list, and a new connection restarts the scan. Only the two actions tested here do
	 * anything; any other registered action, such as scan results, falls through.
	 */
	public class WiFiStateListenerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent.getAction()) {
				if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					// Defaults to DISABLED when the extra is missing, which takes the shut-down
					// branch.
					int wifistate=intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_DISABLED);
					if(wifistate==WifiManager.WIFI_STATE_DISABLED){
						LogDG.e(TAG, "wifi is turn off");
						
						// 暂停WIFI相关服务,仅仅关闭了连接
						stopScanaroundWifiDevice();
						// The static list may not exist yet when this fires, so it is created
						// before clearing; devices come back once the scan runs again.
						if(arondWifiDeviceList==null) arondWifiDeviceList=new CopyOnWriteArrayList<JYWifiDevice>();
						arondWifiDeviceList.clear();
					}else if(wifistate==WifiManager.WIFI_STATE_ENABLED){
						LogDG.e(TAG, "wifi is turn on");
					}
				}
				
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// WiFi网络状态信息
					NetworkInfo info=intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// Intermediate states such as CONNECTING match neither branch and leave
					// scanning as it is.
					if(info.getState().equals(NetworkInfo.State.DISCONNECTED)){
						// 无线已经断开连接
						LogDG.e(TAG, "wifi is disconnect wifi router");
						// 暂停WIFI相关服务
						stopScanaroundWifiDevice();	
						if(arondWifiDeviceList==null) arondWifiDeviceList=new CopyOnWriteArrayList<JYWifiDevice>();
						arondWifiDeviceList.clear();
					}else if(info.getState().equals(NetworkInfo.State.CONNECTED)){
						// 无线已经连接
						LogDG.e(TAG, "wifi is connect wifi router");
						// Besides restarting the timer, this resets the TCP state to idle.
						startScanaroundWifiDevice(false);
					}
				}
			}
		}
	}

	/**
	 * Created once by registerListener; it drives onScreenOn and onScreenOff, which gate the scan
	 * timer.
	 */
	private ScreenListener screenListener;
	/**
	 * Created once by registerListener with this service as its LanMessageReciveListener, whose
	 * methods are overridden below.
	 */
	private LanMessageListener messageListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: returning null means no client can bind.
		return null;
	}

	// 获得当前运行环境中的WIFI 的状态信息
	private WifiManager wifi = null;
	// 局域网UDP广播监听端口
	private static int updBrodcasterPort = 5785;
	/**
	 * Reused for every receive; created together with udpby when the socket is found missing.
	 */
	private DatagramPacket packet;

	// 接收UDP包的缓冲区
	private byte udpby[];
	/**
	 * Shared by the bind thread, the receive threads and stopScanWifiDevice; closing it unblocks a
	 * pending receive with an exception.
	 */
	private DatagramSocket dgSocket = null;
	/**
	 * Only IDEL lets a new connection start. The connect thread sets CONNECTING, SoketSendData
	 * sets CONNECTED, the handler's failure cases set DISCONNECTED, and startScanaroundWifiDevice
	 * sets it back to IDEL.
	 */
	private int WiFiSocketState = WIFISTATUS_IDEL;
	/**
	 * Socket of the current exchange; the exchange runnable and the timeout runnable close it, and
	 * it is nulled after the exchange.
	 */
	private Socket WifiDeviceSoket = null;
	
	/**
	 * Devices seen on the LAN in the current scan period; copy-on-write so timer, receive and
	 * handler threads can iterate it while others add or remove.
	 */
	private static List<JYWifiDevice> arondWifiDeviceList;
	/**
	 * Devices the user has added, mirrored in wifidevicetempsharePerfs under their device ids;
	 * refilled from there only while empty.
	 */
	private static List<JYWifiDevice> userWifiDeviceList;
	/**
	 * Opened by updateWifiDeviceList; the static store and remove helpers use it without a null
	 * check, so that method must have run first.
	 */
	private static SharedPreferences wifidevicetempsharePerfs;
	private WiFiStateListenerReceiver wifistateListener;
	/**
	 * Timer ticks counted in the current scan period.
	 */
	private int WIFISEARCH_CNT = 0;
	/**
	 * Non-null only while scanning; startScanWifiDevice checks it so that repeated calls don't
	 * create a second timer.
	 */
	private Timer wifiDeviceScanTimer = null;
	private TimerTask ScanWifiDeviceTaskTimer = null;
	/**
	 * True when no receive is blocked; the timer task starts a receive thread only then, so ticks
	 * don't keep piling up waiting threads.
	 */
	private boolean is_recive_data = true;

	/**
	 * Created lazily with new Handler(), so it posts the connect timeout on the looper of the
	 * thread that first calls setRuntimeOut.
	 */
	private Handler timeOuthandler;
	/**
	 * Set once the screen has been off long enough for the task to stop scanning; while set, the
	 * task does nothing, and onScreenOn clears it.
	 */
	private boolean screen_off_outtime = false;
	/**
	 * Ticks counted while the screen is off; reset by onScreenOff and onScreenOn.
	 */
	private int SCREENOFF_TIME_CNT = 0;
	
	/**
	 * Holds the last bond result and is reused across bonds, so fields a new reply doesn't set
	 * keep their previous values.
	 */
	private static JYWifiDevice bondWifiDevice;
	/**
	 * Device id sent with every broadcast; it is null for transfers to the soft-AP address.
	 */
	private static String connectDeivceId = null;
	// WIFI长连接标识(数据接收标识)
	private static boolean WIFIIS_LONG_CONNECT = false;
	/**
	 * User id sent as pr1 in the bond request.
	 */
	private static String doUserId = null;
	/**
	 * Set by bondWifiDevice until the bond outcome is handled, so the handler reports results as
	 * bond success or failure instead of normal transfers.
	 */
	private static boolean is_Bond_Scan = false;
	
	private boolean screenIson=true;

	/**
	 * Runs on the receive thread for each datagram. It refreshes the user list first so the match
	 * below has data, then unpacks the device using the sender's address. scanRecord is the whole
	 * 256-byte buffer, not trimmed to the received length. A null unpack result is ignored, as is
	 * the null pair sent when no socket exists yet.
	 */
	private UpdLanListenerCallback udpListernCallback = new UpdLanListenerCallback() {
		@Override
		public void recivecallback(DatagramPacket device, byte[] scanRecord) {
			if (device != null && scanRecord != null) {
				updateWifiDeviceList();
				JYWifiDevice AnasisyWifiDeivce= WifiDeviceEpd
						.bondwifideviceBroadcastUnpack(device.getAddress()
								.getHostAddress(), scanRecord);
				if (AnasisyWifiDeivce != null) 
					setaroundWifiDevice(AnasisyWifiDeivce);
			}
		}
	};

	@Override
	public void onCreate() {
		// onCreate and onStartCommand run the same start-up, guarded by is_run, so it happens once
		// per instance whichever callback comes first.
		if(!is_run){
			registerSystemListener();	
			registerListener();
			// 首次启动便进行扫描一次
			startScanaroundWifiDevice(false);
			// 先更新一次设备列表
			updateWifiDeviceList();
			LogDG.e(TAG, "启动SERVICE.M2M");
			// android 4.3 以上
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// From API 18 on, a notification with icon, title and text keeps the service in
				// the foreground, and KBBLECoreService is started alongside.
				Notification.Builder builder = new Notification.Builder(this);
				builder.setSmallIcon(R.drawable.icon_kob_smart_small); // 设置图标
				builder.setContentTitle("KOB开门"); // 设置标题
				builder.setContentText("专业门禁领导品牌!"); // 消息内容
				startForeground(NOTICE_ID, builder.build());

				// 启动BLE服务
				Intent pintent = new Intent(this, KBBLECoreService.class);
				startService(pintent);

			} else {
				// Older versions get an empty Notification, and KBBLECoreService is not started on
				// them.
				startForeground(NOTICE_ID, new Notification());
			}
			is_run=true;

		}
		super.onCreate();
	}

	/**
	 * Instance field set by the first start-up and cleared by stopService and onDestroy; it only
	 * stops start-up from repeating within this instance.
	 */
	private boolean is_run=false;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!is_run){
			registerSystemListener();	
			registerListener();
			// 首次启动便进行扫描一次
			startScanaroundWifiDevice(false);
			// 先更新一次设备列表
			updateWifiDeviceList();
			LogDG.e(TAG, "启动SERVICE.M2M");
			// android 4.3 以上
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Notification.Builder builder = new Notification.Builder(this);
				builder.setSmallIcon(R.drawable.icon_kob_smart_small); // 设置图标
				builder.setContentTitle("KOB开门"); // 设置标题
				builder.setContentText("专业门禁领导品牌!"); // 消息内容
				startForeground(NOTICE_ID, builder.build());

				// 启动BLE服务
				Intent pintent = new Intent(this, KBBLECoreService.class);
				startService(pintent);

			} else {
				startForeground(NOTICE_ID, new Notification());
			}
			is_run=true;
		}
		// START_STICKY asks the system to recreate the service after it is killed, and the new
		// instance runs start-up again.
		return START_STICKY;
	}

	// 进行记录用户添加的WIFI设备, 与当前的扫描局域网Wifi设备进行比对
	// 更新本地的User Wifi Device List

	private void updateWifiDeviceList() {

		// Each preference key is a device id whose value is a string set of "tag,value" entries
		// written by setDeviceInfotosharedPrefs. Entries are read only while the in-memory list is
		// empty, so devices already held in memory are not reloaded.
		if (wifidevicetempsharePerfs == null)
			wifidevicetempsharePerfs = getSharedPreferences(
					"kobsdkcommeshareperfswifidevicetemp", MODE_PRIVATE);
		if (userWifiDeviceList == null)
			userWifiDeviceList = new ArrayList<JYWifiDevice>();
		if (userWifiDeviceList.size() == 0) {
			Map<String, ?> WifiDeivcesharePerfsList = wifidevicetempsharePerfs
					.getAll();
			if (WifiDeivcesharePerfsList.size() > 0) {
				LogDG.d(TAG, "update user wifi device list");
				Iterator<String> DeviceKeyIterator = WifiDeivcesharePerfsList
						.keySet().iterator();
				while (DeviceKeyIterator.hasNext()) {
					String key = DeviceKeyIterator.next();
					LogDG.i(TAG, key);
					// Keys are only ever written with putStringSet in this class, so each stored
					// value is such a set.
					Set<String> devicePrefs = wifidevicetempsharePerfs.getStringSet(key,
							null);
					String[] sdata = devicePrefs.toArray(new String[devicePrefs
							.size()]);
					JYWifiDevice userWifiDevice = new JYWifiDevice();
					for (int i = 0; i < sdata.length; i++) {
						LogDG.i(TAG, sdata[i]);
						// split drops trailing empty strings, so an entry like "tag," splits into
						// one part. A value that itself contains a comma splits into more than
						// two. Either way the entry is skipped and the field keeps its default.
						String[] sqtdata = sdata[i].split(",");
						if (sqtdata.length == 2) {
							if (sqtdata[0].equals("$@!N$@!")) {
								userWifiDevice.setDevicename(sqtdata[1]);
							} else if (sqtdata[0].equals("$@!ET$@!")) {
								userWifiDevice.setEndtime(sqtdata[1]);
							} else if (sqtdata[0].equals("$@!ST$@!")) {
								userWifiDevice.setStarttime(sqtdata[1]);
							} else if (sqtdata[0].equals("$@!U$@!")) {
								userWifiDevice.setStatus(sqtdata[1]);
							} else if (sqtdata[0].equals("$@!T$@!")) {
								userWifiDevice.setDeviceType(sqtdata[1]);
							} else if (sqtdata[0].equals("$@!P$@!")) {
								userWifiDevice.setUserpermisson(sqtdata[1]);
							} else if (sqtdata[0].equals("$@!NT$@!")) {
								userWifiDevice.setnettype(sqtdata[1]);
							}
						}
					}
					// Loaded devices start off-LAN; setaroundWifiDevice and getWifiDevice set the
					// flag once the device is seen.
					userWifiDevice.setDeviceId(key);
					userWifiDevice.setLan(false);
					userWifiDeviceList.add(userWifiDevice);
				}
			} else {
				LogDG.d(TAG, "没有数据..............sharePerfs");
			}
		}
	}

	/**
	 * Replaces the user list with the caller's list object itself; the old list is emptied first,
	 * which any holder of the old reference will see.
	 */
	static void onLoadwDeviceList(List<JYWifiDevice> list) {
		if (userWifiDeviceList != null) {
			userWifiDeviceList.clear();
		} else
			userWifiDeviceList = new ArrayList<JYWifiDevice>();
		userWifiDeviceList = list;
	}

	// 启动扫描局域网 UDP Brodcast
	private void startListenerUdpLan() {
		// Binds on its own thread, so the caller returns before dgSocket is set;
		// reciveUdpLanBrodcaster then finds it null on that tick and retries on a later one. Any
		// old socket is closed first, and SO_REUSEADDR is set on the unbound socket before bind so
		// the port can be bound again right after a close.
		new Thread() {
			@Override
			public void run() {
				try {
					if (dgSocket != null) {
						dgSocket.close();
						dgSocket = null;
					}
					if (dgSocket == null) {
						dgSocket = new DatagramSocket(null); // 定义个new UDP socket

						dgSocket.setReuseAddress(true);
						dgSocket.bind(new InetSocketAddress(updBrodcasterPort));
					}
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 接收所有局域网内的 Wifi 设备's UDP包
	@SuppressWarnings("static-access")
	private void reciveUdpLanBrodcaster(final UpdLanListenerCallback callbck) {

		// Each call starts a thread that waits for one datagram. The buffer and packet are made
		// only when the socket is missing; if the bind thread hasn't set dgSocket yet, the
		// callback gets a null pair.
		new Thread() {
			@Override
			public void run() {
				try {
					if (dgSocket == null) {
						startListenerUdpLan();
						udpby = new byte[256];
						packet = new DatagramPacket(udpby, udpby.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogDG.e(TAG, e.toString());
				}
				if (dgSocket != null) {
					try {
						// Cleared while blocked in receive so later ticks don't start more
						// receivers; if receive throws, it stays false until stopScanWifiDevice
						// sets it back.
						is_recive_data = false;
						// Blocks until a datagram arrives or the socket is closed; a datagram
						// longer than the 256-byte buffer is truncated.
						dgSocket.receive(packet);
						callbck.recivecallback(packet, packet.getData());
						is_recive_data = true;
					} catch (Exception e) {
						e.printStackTrace();
						LogDG.e(TAG, e.toString());
					}
				} else {
					// 回调通知数据异常....
					callbck.recivecallback(null, null);
				}
			}

		}.start();
	}

	// 将扫描得到的设备进行更新列表
	private void setaroundWifiDevice(JYWifiDevice WifiDevice) {
		// Only ids present in the user list are accepted; userWifiDeviceList must be non-null
		// here, which the callback ensures by calling updateWifiDeviceList first.
		if (arondWifiDeviceList == null)
			arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();

		for (JYWifiDevice userDevice : userWifiDeviceList) {
			// 查找到是用户的WIFI设备才能添加到局域网扫描设备列表
			if (userDevice.getDeviceId().equals(WifiDevice.getDeviceId())) {
				boolean is_insertfragsign = false;
				// A known id only has its IP refreshed, so a device that changes address keeps a
				// single entry.
				for (JYWifiDevice aroundDeivce : arondWifiDeviceList) {
					if (aroundDeivce.getDeviceId()
							.equals(WifiDevice.getDeviceId())) {
						if (!aroundDeivce.getDeviceIp().equals(
								WifiDevice.getDeviceIp())) {
							aroundDeivce.setDeviceIp(WifiDevice.getDeviceIp());
						}
						is_insertfragsign = true;
						break;
					}

				}
				if (!is_insertfragsign) {
					LogDG.d(TAG, "add device" + userDevice.getDeviceId());
					// Adds the user-list object itself, not a copy, so the IP and LAN flag set
					// here also show through userWifiDeviceList.
					JYWifiDevice aroundDeivce = userDevice;
					aroundDeivce.setDeviceIp(WifiDevice.getDeviceIp());
					aroundDeivce.setLan(true);
					arondWifiDeviceList.add(aroundDeivce);
				}
				// Matching stops at the first user device with this id.
				break;
			}
		}
	}

	/**
	 * Starts the 500 ms scan tick unless a timer already exists. While not timed out, each tick
	 * counts screen-off ticks, counts the scan period and starts a receive if none is waiting.
	 */
	private void startScanWifiDevice() {
		if (wifiDeviceScanTimer == null) {
			wifiDeviceScanTimer = new Timer();
			ScanWifiDeviceTaskTimer = new TimerTask() {
				public void run() {
					if (!screen_off_outtime) {
						if (!screenIson) {
							// onScreenOff resets the count, so ticks 1 to 20 raise it to 20 and
							// tick 21 stops scanning, roughly 10 s after the screen goes off. Only
							// onScreenOn clears screen_off_outtime and restarts the timer.
							if (SCREENOFF_TIME_CNT >= 20) {
								screen_off_outtime = true;
								SCREENOFF_TIME_CNT = 0;
								WIFISEARCH_CNT = 0;
								// 暂停WIFI相关服务
								stopScanWifiDevice();
								LogDG.d(TAG, "停止WIFI门禁.....");
								return;
							}
							SCREENOFF_TIME_CNT++;
						}
						// The around list is emptied once per period so that devices which stopped
						// broadcasting drop out: the counter climbs from 0 to 91, and the 92nd
						// tick clears it, about every 46 s at 500 ms a tick.
						if (WIFISEARCH_CNT > WIFISEACH_PEROID) {
							LogDG.d(TAG,
									"This is a search perodid,clear all list.");
							if (arondWifiDeviceList != null)
								arondWifiDeviceList.clear();
							else
								arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
							WIFISEARCH_CNT = 0;
						} else
							WIFISEARCH_CNT++;
						if (is_recive_data) {
							reciveUdpLanBrodcaster(udpListernCallback);
						}
					}
				}
			};
			// No initial delay, then a tick every 500 ms on the Timer's own thread.
			wifiDeviceScanTimer.schedule(ScanWifiDeviceTaskTimer, 0, 500);
		}
	}

	/**
	 * Resets the period counter and the receive flag, closes the UDP socket so a blocked receive
	 * ends, and cancels the timer. The timer task itself calls this on screen-off timeout, which
	 * Timer allows. The timer reference is nulled even after an exception, so the next
	 * startScanWifiDevice builds a new one.
	 */
	private void stopScanWifiDevice() {
		WIFISEARCH_CNT = 0;
		is_recive_data = true;
		try {
			if (dgSocket != null) {
				dgSocket.close();
				dgSocket = null;
			}
			if (wifiDeviceScanTimer != null) {
				wifiDeviceScanTimer.cancel();
				wifiDeviceScanTimer = null;
			}
		} catch (Exception e) {
			is_recive_data = true;
			LogDG.e(TAG, "stop s");
		}
		wifiDeviceScanTimer = null;
	}

	/**
	 * Tells whether the id was seen in the current scan period; a null id is never found.
	 */
	static boolean checkWifiDeviceisLan(String WifiDeivceId) {
		if (arondWifiDeviceList == null)
			arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
		for (JYWifiDevice device : arondWifiDeviceList) {
			if (WifiDeivceId != null && WifiDeivceId.equals(device.getDeviceId()))
				return true;
		}
		return false;
	}

	/**
	 * Returns null when the user has no devices; otherwise it returns the user list itself, not a
	 * copy. Each entry's LAN flag is cleared and then set again, with its IP copied, if the same
	 * id is in the around list. Example: with user devices A and B and only B seen, A comes back
	 * off-LAN and B on-LAN with B's scanned IP.
	 */
	static List<JYWifiDevice> getWifiDevice() {
		List<JYWifiDevice> resultDeviceList = new ArrayList<JYWifiDevice>();
		if (userWifiDeviceList == null) {
			LogDG.d(TAG, "没有数据..............");
			userWifiDeviceList = new ArrayList<JYWifiDevice>();
			// The missing list is created for later callers, but this call still returns null.
			return null;
		} else if (userWifiDeviceList.size() == 0) {
			return null;
		} else {
			resultDeviceList = userWifiDeviceList;
			if (arondWifiDeviceList == null) {
				for (JYWifiDevice device : resultDeviceList)
					device.setLan(false);
				arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
				return resultDeviceList;
			} else {
				for (JYWifiDevice device : resultDeviceList) {
					device.setLan(false);
					for (JYWifiDevice aroundDevice : arondWifiDeviceList) {
						if (device.getDeviceId().equals(
								aroundDevice.getDeviceId())) {
							device.setDeviceIp(aroundDevice.getDeviceIp());
							device.setLan(true);
						}
					}
				}
			}
		}
		return resultDeviceList;
	}

	/**
	 * A matching entry with no IP is removed and null is returned, which WriteWifiDevice reports
	 * as not online. Removing inside the loop works on the copy-on-write list, and the break ends
	 * the loop right after.
	 */
	private String getDeviceIpfromaroundDeviceList(String deviceId) {
		String ipAddr = null;
		if (arondWifiDeviceList == null)
			arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
		for (JYWifiDevice arondDevice : arondWifiDeviceList) {
			if (deviceId.equals(arondDevice.getDeviceId())) {
				if (arondDevice.getDeviceIp() != null)
					ipAddr = arondDevice.getDeviceIp();
				else
					arondWifiDeviceList.remove(arondDevice);
				break;
			}
		}
		return ipAddr;
	}

	// 返回设备在局域网设备列表中的位置(从1开始),不存在返回-1
	private int gegAroundDeviceInstant(String deviceId) {
		// Example: with entries A, B, C and id B it returns 2, and callers subtract 1 to get index
		// 1. A missing id gives -1, or -2 after the subtraction, which their index check rejects.
		// The list must be non-null, which every caller ensures.
		int instant = 0;
		for (JYWifiDevice device : arondWifiDeviceList) {
			instant++;
			if (device.getDeviceId().equals(deviceId))
				return instant;
		}
		return -1;
	}

	/**
	 * Connect timeout, posted 5 s after a connection starts. If the state is still CONNECTING, it
	 * closes the socket and drops the target from the around list, so writes find the device
	 * offline until it is rediscovered. It then posts WIFIDEVICE_DISCONNECT. Once SoketSendData
	 * has moved the state on and removed the callback, it does nothing.
	 */
	Runnable runnable = new Runnable() {
		// 连接超时，用于重定向任务..
		public void run() {
			if (WiFiSocketState == WIFISTATUS_CONNECTING) {
				if (WifiDeviceSoket != null)
					try {
						WifiDeviceSoket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (arondWifiDeviceList == null)
					arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
				else {
					if (connectDeivceId != null) {
						int location = gegAroundDeviceInstant(connectDeivceId) - 1;
						if (location >= 0 && location != -1) // 有可能不存在此设备
							arondWifiDeviceList.remove(location);
					}
				}

				wifirunProcessHandler.sendMessageDelayed(
						wifirunProcessHandler.obtainMessage(WIFIDEVICE_DISCONNECT),
						0);
			}
		}
	};

	/**
	 * Every connection calls removeRuntimeOut just before this, so only one timeout is pending on
	 * this handler.
	 */
	private void setRuntimeOut(int timeOut) {
		if (timeOuthandler == null)
			timeOuthandler = new Handler();
		timeOuthandler.postDelayed(runnable, timeOut);
	}

	private void removeRuntimeOut() {
		try {
			// On the first connection timeOuthandler is still null; the exception is caught and
			// logged here, and setRuntimeOut then creates the handler.
			timeOuthandler.removeCallbacks(runnable);
		} catch (Exception e) {
			LogDG.e(TAG, "removeRuntimeOut is error.");
		}
	}

	/**
	 * Connection states; the code compares against the WIFISTATUS_ aliases below.
	 */
	private static final int IDEL = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;
	private static final int DISCONNECTED = 3;
	private static final int WIFISTATUS_IDEL = IDEL;
	private static final int WIFISTATUS_CONNECTING = CONNECTING;
	private static final int WIFISTATUS_CONNECTED = CONNECTED;
	private static final int WIFISTATUS_DISCONNECTED = DISCONNECTED;

	/**
	 * Variant used for the fixed soft-AP address: connectDeivceId is cleared, so broadcasts carry
	 * no id. If the state isn't idle, it reports WIFIDEVICE_DISCONNECT at once instead of waiting.
	 */
	public void WifiDeviceLanConnectAndwritte(final String ipAddr,
			final String Msg, boolean isLongconnect) {
		if (WiFiSocketState == WIFISTATUS_IDEL) {
			WIFIIS_LONG_CONNECT = isLongconnect;
			connectDeivceId = null;
			// 暂停局域网内的其它WIFI设备扫描
			stopScanaroundWifiDevice();
			removeRuntimeOut();
			// The 5 s limit covers the connect and the hand-off: SoketSendData cancels it once the
			// 200 ms delayed send message is handled.
			setRuntimeOut(5000);
			Thread DeviceConnectTherad = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Set on the worker thread just before connecting; the timeout runnable
						// checks it.
						WiFiSocketState = WIFISTATUS_CONNECTING;
						LogDG.e(TAG, "connect device ip addr:" + ipAddr);
						WifiDeviceSoket = new Socket();
						// connect gets no timeout argument here, so the 5 s runnable is what
						// bounds a slow connect.
						WifiDeviceSoket.connect(new InetSocketAddress(ipAddr, 7461));
						// A 30 s read timeout: a read() that waits longer throws, and the exchange
						// runnable reports that as WRITE_DATA_TO_DEVICE_FAIL.
						WifiDeviceSoket.setSoTimeout(30000);
						// Hands the text to the main-thread handler after 200 ms; SoketSendData
						// then starts the exchange on a new thread.
						SendHanldMessage(wifirunProcessHandler,
								SEND_DATA_TO_WIFIDEVICE, "msg", Msg, 200);
					} catch (UnknownHostException e) {
						LogDG.e(TAG, "Link to device is fail");
						// On failure the target is dropped from the around list so later writes
						// see it offline; then the handler reports the disconnect and restarts
						// scanning.
						if (arondWifiDeviceList == null)
							arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
						else {
							if (connectDeivceId != null) {
								int location = gegAroundDeviceInstant(connectDeivceId) - 1;
								if (location >= 0 && location != -1) // 有可能不存在此设备
									arondWifiDeviceList.remove(location);
							}
						}
						wifirunProcessHandler
								.sendMessageDelayed(
										wifirunProcessHandler
												.obtainMessage(WIFIDEVICE_DISCONNECT),
										0);
						e.printStackTrace();
					} catch (IOException e) {
						LogDG.e(TAG, "Link to device is fail");
						if (arondWifiDeviceList == null)
							arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
						else {
							if (connectDeivceId != null) {
								int location = gegAroundDeviceInstant(connectDeivceId) - 1;
								if (location >= 0 && location != -1) // 有可能不存在此设备
									arondWifiDeviceList.remove(location);
							}
						}
						wifirunProcessHandler
								.sendMessageDelayed(
										wifirunProcessHandler
												.obtainMessage(WIFIDEVICE_DISCONNECT),
										0);
						e.printStackTrace();
					}
				}
			});
			DeviceConnectTherad.start();
		} else {
			wifirunProcessHandler.sendMessageDelayed(
					wifirunProcessHandler.obtainMessage(WIFIDEVICE_DISCONNECT),
					0);
		}
	}

	/**
	 * Same flow for a device found by scanning, with its id kept in connectDeivceId for
	 * broadcasts. A connect failure here leaves the around list alone; only the timeout runnable
	 * removes the entry.
	 */
	public void WifiDeviceLanConnectAndwritte(final String ipAddr,
			String deviceId, final String Msg, boolean isLongconnect) {
		if (WiFiSocketState == WIFISTATUS_IDEL) {
			WIFIIS_LONG_CONNECT = isLongconnect;
			connectDeivceId = deviceId;
			// 暂停局域网内的其它WIFI设备扫描
			stopScanaroundWifiDevice();
			removeRuntimeOut();
			setRuntimeOut(5000);
			Thread DeviceConnectTherad = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WiFiSocketState = WIFISTATUS_CONNECTING;
						LogDG.e(TAG, "connect device ip addr:" + ipAddr);
						WifiDeviceSoket = new Socket();
						WifiDeviceSoket.connect(new InetSocketAddress(ipAddr, 7461));
						WifiDeviceSoket.setSoTimeout(30000);
						SendHanldMessage(wifirunProcessHandler,
								SEND_DATA_TO_WIFIDEVICE, "msg", Msg, 200);
					} catch (UnknownHostException e) {
						LogDG.e(TAG, "Link to device is fail");
						wifirunProcessHandler
								.sendMessageDelayed(
										wifirunProcessHandler
												.obtainMessage(WIFIDEVICE_DISCONNECT),
										0);
						e.printStackTrace();
					} catch (IOException e) {
						LogDG.e(TAG, "Link to device is fail");
						wifirunProcessHandler
								.sendMessageDelayed(
										wifirunProcessHandler
												.obtainMessage(WIFIDEVICE_DISCONNECT),
										0);
						e.printStackTrace();
					}
				}
			});
			DeviceConnectTherad.start();
		} else {
			wifirunProcessHandler.sendMessageDelayed(
					wifirunProcessHandler.obtainMessage(WIFIDEVICE_DISCONNECT),
					0);
		}
	}

	/**
	 * Wraps one string in a Bundle under messageTitle; the handler reads it back with the key
	 * "msg".
	 */
	private void SendHanldMessage(Handler handler, int what,
			String messageTitle, String msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(messageTitle, msg);
		message.setData(bundle);
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * Same as above, but delivered after delayMillis.
	 */
	private void SendHanldMessage(Handler handler, int what,
			String messageTitle, String msg, int delayMillis) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(messageTitle, msg);
		message.setData(bundle);
		message.what = what;
		handler.sendMessageDelayed(message, delayMillis);
	}

	/**
	 * Message codes dispatched by wifirunProcessHandler.
	 */
	private static final int SEND_DATA_TO_WIFIDEVICE = 1;
	private static final int WIFIDEVICE_DISCONNECT = 2;
	private static final int WRITE_DATA_TO_DEVICE_FAIL = 3;
	private static final int RECIVED_DATA = 4;
	private static final int WAIT_DATARECIVEOUTTIME = 5;
	private static final int REPEAT_BOND_DEVICE = 6;
	private static final int BOND_DEVICE_SEARCH_TIMEOUT = 7;
	private static final int BOND_CONNECT_DEVICE = 9;
	private static final int DEVICE_NOT_ONLINE=10;
	/**
	 * Runs one exchange on a worker thread. It writes the value plus CRLF, then reads replies byte
	 * by byte; a reply ends at '}' or end of stream and is posted to the handler as RECIVED_DATA.
	 * The isDisconnect argument receives the long-connection flag from SoketSendData, so true
	 * means keep reading after each reply. The socket is closed and WifiDeviceSoket nulled when
	 * the loop ends or on an I/O error.
	 */
	public class SocketsendreciveRunable implements Runnable {
		Socket socket = null;
		String value = null;
		boolean isDisconnect = false;

		public SocketsendreciveRunable(Socket socket, String value,
				boolean isDisconnect) {
			this.socket = socket;
			this.value = value;
			this.isDisconnect = isDisconnect;
		}

		public void run() {
			int waitout_cnt = 0;
			int len;
			OutputStream output;
			InputStream input;
			StringBuffer content;
			boolean isreaddata = false;
			int x = 0;
			// Holds the last two characters read; x cycles through 0 and 1 and wraps at 2.
			char[] temp = new char[2];
			try {
				output = socket.getOutputStream();
				input = socket.getInputStream();
				// The bytes use the platform default charset.
				output.write((value + "\r\n").getBytes());
				output.flush();
				while (true) {
					content = new StringBuffer();
					// Reading stops at -1 when the peer closes; each read may block up to the 30 s
					// socket timeout, after which an exception ends the exchange.
					while ((len = input.read()) != -1) {
						content.append((char) len);
						// 记录最后接收到的两个字符
						if (x == 2) {
							x = 0;
							temp[x++] = (char) len;
						} else
							temp[x++] = (char) len;
						// The closing '}' is appended but doesn't set isreaddata, so a reply made
						// of '}' alone counts as no data.
						if (((char) len) == '}') {
							LogDG.e(TAG, "执行了检测程序.......");
							break;
						}
						// If the static flag was cleared after the exchange began, reading stops
						// after one character, which is not counted as data, and the outer loop
						// then ends.
						if ((isDisconnect && !WIFIIS_LONG_CONNECT)) {
							break;
						}
						isreaddata = true;
					}
					// Long connection: each reply resets the wait count. Each empty pass sleeps 20
					// ms, and after 1001 empty passes, about 20 s, the flag is cleared and the
					// timeout reported.
					if (isDisconnect) {
						if (isreaddata) {
							waitout_cnt = 0;
							isreaddata = false;
							SendHanldMessage(wifirunProcessHandler,
									RECIVED_DATA, "msg", content.toString());
						} else {
							Thread.sleep(20);
							waitout_cnt++;
							if (waitout_cnt > 1000) {
								WIFIIS_LONG_CONNECT = false;
								// 等待设备回复超时,直接断开连接，返回信息
								wifirunProcessHandler
										.sendMessageDelayed(
												wifirunProcessHandler
														.obtainMessage(WAIT_DATARECIVEOUTTIME),
												0);
								LogDG.e(TAG,
										"数据传输超时了..........................................");
								break;
							}
						}
						// Keeps reading only while the static flag is still set, so clearing it
						// elsewhere ends the connection after the current pass.
						if (WIFIIS_LONG_CONNECT)
							continue;
					} else {
						// One-shot: a reply is posted once. With no reply, the loop sleeps 100 ms
						// and retries until the 31st empty pass, about 3.1 s, then reports the
						// timeout.
						if (isreaddata) {
							LogDG.e(TAG,
									"recive data..........................................");
							LogDG.e(TAG,
									"recive data:" + content.toString()
											+ ".......................");
							SendHanldMessage(wifirunProcessHandler,
									RECIVED_DATA, "msg", content.toString());
						} else {
							Thread.sleep(100);
							waitout_cnt++;
							if (waitout_cnt <= 30)
								continue;
							wifirunProcessHandler.sendMessageDelayed(
									wifirunProcessHandler
											.obtainMessage(WAIT_DATARECIVEOUTTIME),
									0);
							LogDG.e(TAG,
									"数据传输超时了..........................................");
						}
					}
					// 退出后才会正常关闭socket
					break;
				}
				LogDG.e(TAG,
						"socket is close..........................................");
				if (output != null)
					output.close();
				if (input != null)
					input.close();
				if (socket != null)
					socket.close();
				// Closes the shared field too, which normally refers to the same socket that was
				// passed in.
				if (WifiDeviceSoket != null)
					WifiDeviceSoket.close();
				WifiDeviceSoket = null;
			} catch (IOException e) {
				// On any I/O error, including the 30 s read timeout, the handler is told the write
				// failed.
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				WifiDeviceSoket = null;
				wifirunProcessHandler.sendMessageDelayed(
						wifirunProcessHandler
								.obtainMessage(WRITE_DATA_TO_DEVICE_FAIL), 0);
				LogDG.e(TAG, "异常.........................");
				e.printStackTrace();
			} catch (InterruptedException e1) {
				wifirunProcessHandler.sendMessageDelayed(
						wifirunProcessHandler
								.obtainMessage(WRITE_DATA_TO_DEVICE_FAIL), 0);
				e1.printStackTrace();
			}
		}
	}

	/**
	 * All results are handled on the main thread. Failure cases set DISCONNECTED, then broadcast
	 * either a transfer result or, while is_Bond_Scan is set, a bond failure with a reason string.
	 * They then call startScanaroundWifiDevice, which resets the state to idle and resumes
	 * scanning.
	 */
	public final Handler wifirunProcessHandler = new Handler(Looper
			.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			String msg_dataContent;
			switch (msg.what) {
			// Posted by WriteWifiDevice when the id has no known LAN IP.
			case DEVICE_NOT_ONLINE:
				WiFiSocketState = WIFISTATUS_DISCONNECTED;
				SendBroadcastMsgReceiver(M2MConstants.DEVICE_ISNOTLAN, connectDeivceId);
				// 重新进行设备扫描连接
				startScanaroundWifiDevice(false);
				
				break;
			case SEND_DATA_TO_WIFIDEVICE:
				msg_dataContent = msg.getData().getString("msg");
				// Empty or missing text is dropped without a broadcast, and the state stays
				// CONNECTING until the 5 s timeout fires.
				if (msg_dataContent != null
						&& !msg_dataContent.equals("")) {
					LogDG.d(TAG, connectDeivceId + ":send data to device"
							+ ";" + msg_dataContent);
					SoketSendData(msg_dataContent, WIFIIS_LONG_CONNECT);
				}
				break;
			case WIFIDEVICE_DISCONNECT:
				WiFiSocketState = WIFISTATUS_DISCONNECTED;
				if (!is_Bond_Scan) {
					SendBroadcastMsgReceiver(M2MConstants.DEVICELAN_DISCONNECT, connectDeivceId);
				} else {// 连接绑定请求，DEVICE ID 以及超时等等...
					is_Bond_Scan = false;
					SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "disconnect",
							connectDeivceId);
				}
				// 重新进行设备扫描连接
				startScanaroundWifiDevice(false);
				break;
			case WRITE_DATA_TO_DEVICE_FAIL:
				WiFiSocketState = WIFISTATUS_DISCONNECTED;
				if (!is_Bond_Scan) {
					SendBroadcastMsgReceiver(M2MConstants.WRITE_FAIL, connectDeivceId);
				} else {
					SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "writefail", connectDeivceId);
				}
				// 重新进行设备扫描连接
				startScanaroundWifiDevice(false);
				break;
			case RECIVED_DATA:
				msg_dataContent = msg.getData().getString("msg");
				if (!is_Bond_Scan) {
					SendBroadcastMsgReceiver(M2MConstants.RECIVE_DEVICE_DATAT, msg_dataContent,
							connectDeivceId);
				} else {// 连接绑定请求，DEVICE ID 以及超时等等...
					// A bond reply is JSON with act, pr1 and pr2. Only act "bond" with pr1 "ok"
					// succeeds; any other act broadcasts nothing. A missing key or unparsable text
					// ends in the JSONException branch and is reported as "repeat".
					is_Bond_Scan = false;
					if(bondWifiDevice == null)
						bondWifiDevice = new JYWifiDevice();
					try {
						JSONObject resultJson = new JSONObject(msg_dataContent);
						if(resultJson.getString("act").equals("bond")){ 
							// 用户权限有效，绑定成功
							if(resultJson.getString("pr1").equals("ok")){ 
								String result2 = resultJson.getString("pr2");
								if(result2!=null){
									// Empty pr2: the id is built from the connected access point's
									// BSSID with colons removed and upper-cased, as "KB01;KB" plus
									// the packed id, ";" and the MAC, with type 1.
									if(result2.equals("")){
										String dviceMac = getBssid().replace(":", "").toUpperCase();
										bondWifiDevice.setDeviceId("KB01;KB" + JYYLSDKTools.WifiDeviceMacPackId(dviceMac) + ";"+ dviceMac);
										bondWifiDevice.setDeviceType("1");
										LogDG.i(TAG, "DeviceId："+ bondWifiDevice.getDeviceId());
									}else{
										// Non-empty pr2 is taken as the id itself and split on
										// ';', so it needs at least three fields. The third field
										// gives the name suffix, e.g. 001122334455 gives "455".
										// The last two characters of the first field give the
										// type, e.g. KB02 gives 2; a type outside 01 to 04 keeps
										// the previous one.
										String mac = result2.split(";")[2];
										bondWifiDevice.setDevicename("WiFi设备_" + mac.substring(mac.length() - 3,mac.length()));
										bondWifiDevice.setDeviceId(result2);
										String typeHeaderString=result2.split(";")[0];
										String typeString = typeHeaderString.substring(typeHeaderString.length()- 2,typeHeaderString.length());
										if(typeString.equals("01"))
											bondWifiDevice.setDeviceType("1");
										if(typeString.equals("02"))
											bondWifiDevice.setDeviceType("2");
										if(typeString.equals("03"))
											bondWifiDevice.setDeviceType("3");
										if(typeString.equals("04"))
											bondWifiDevice.setDeviceType("4");
										bondWifiDevice.setUserpermisson("0");
									}
								}else{
									// This branch lower-cases the MAC, unlike the empty-pr2
									// branch.
									String dviceMac = getBssid().replace(":", "").toLowerCase();
									bondWifiDevice.setDeviceId("KB01;KB" + JYYLSDKTools.WifiDeviceMacPackId(dviceMac) + ";"+ dviceMac);
									bondWifiDevice.setDeviceType("1");
									LogDG.i(TAG, "DeviceId："+ bondWifiDevice.getDeviceId());
								}
								SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_SUCCESS, bondWifiDevice.getDeviceType(),
										bondWifiDevice.getDeviceId());
							}else{
								LogDG.d(TAG, connectDeivceId + "：no permission");
								SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "unpermission", connectDeivceId);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "repeat", connectDeivceId);
					}
				}

				// A one-shot transfer resumes scanning after the reply, which also returns the
				// state to idle; a long connection keeps scanning paused.
				if (!WIFIIS_LONG_CONNECT) {
					LogDG.d(TAG, "不进行长连接 直接断开连接");
					startScanaroundWifiDevice(false);
				}
				break;
			case WAIT_DATARECIVEOUTTIME:
				if (!is_Bond_Scan)
					SendBroadcastMsgReceiver(M2MConstants.DEVICELAN_DISCONNECT, connectDeivceId);// 数据超时同样通知设备信号断开
				else {
					is_Bond_Scan = false;// 异常，需要关闭TCP
					SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "reciveouttime", connectDeivceId);// 数据超时通知扫描设备
				}
				// 重新进行设备扫描连接
				startScanaroundWifiDevice(false);
				break;
			case REPEAT_BOND_DEVICE:
				SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "repeat", connectDeivceId);
				// 重新进行设备扫描连接
				startScanaroundWifiDevice(false);
				break;
			case BOND_DEVICE_SEARCH_TIMEOUT:
				SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "nodevice", connectDeivceId);
				// 重新进行设备扫描连接
				startScanaroundWifiDevice(false);
				break;
			case BOND_CONNECT_DEVICE:
				if (is_Bond_Scan) {
					JSONObject jsonstr = new JSONObject();
					try {
						jsonstr.put("act", "bond");
						jsonstr.put("pr1", doUserId);
						jsonstr.put("pr2", "");
						// Uses the overload with an id, passing null, so a connect failure leaves
						// the around list alone and broadcasts carry no id.
						WifiDeviceLanConnectAndwritte(System.getProperty("lock.softap.host", "192.168.4.1"),
								null, jsonstr.toString(), false);
					} catch (JSONException e) {
						SendBroadcastMsgReceiver(M2MConstants.SCAN_BOND_DEVICE_FAIL, "connectfail", connectDeivceId);
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called by the handler on the main thread. With a live socket it marks the state CONNECTED,
	 * cancels the connect timeout and starts the exchange thread; without a socket, or with empty
	 * text, it reports WRITE_DATA_TO_DEVICE_FAIL.
	 */
	private void SoketSendData(final String strValue, boolean isDisconnect) {
		if (strValue.length() > 0) {
			if (WifiDeviceSoket != null) {
				WiFiSocketState = WIFISTATUS_CONNECTED;
				removeRuntimeOut();
				new Thread(new SocketsendreciveRunable(WifiDeviceSoket,
						strValue, isDisconnect)).start();
			} else
				wifirunProcessHandler.sendMessageDelayed(
						wifirunProcessHandler
								.obtainMessage(WRITE_DATA_TO_DEVICE_FAIL), 0);
		} else {
			wifirunProcessHandler.sendMessageDelayed(
					wifirunProcessHandler.obtainMessage(WRITE_DATA_TO_DEVICE_FAIL),
					0);
			LogDG.e(TAG, "send data is null...");
		}
	}

	/**
	 * BSSID of the access point the phone is connected to, read through WifiManager; the bond
	 * reply handling uses it to build a device id.
	 */
	private String getBssid() {
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String bssid = info.getBSSID();
		LogDG.i(TAG, "BSSID:" + bssid + "\n\r");
		return bssid;
	}

	/**
	 * Every result leaves the service as a broadcast with action DEVICE_BROADCAST_FILTER and the
	 * extras type, value and deviceId.
	 */
	private void SendBroadcastMsgReceiver(int action, String value,
			String deviceId) {
		Intent intent = new Intent();
		intent.setAction(M2MConstants.DEVICE_BROADCAST_FILTER);
		intent.putExtra("type", action);
		intent.putExtra("value", value);
		intent.putExtra("deviceId", deviceId);
		sendBroadcast(intent);
	}

	/**
	 * Same broadcast without the value extra.
	 */
	private void SendBroadcastMsgReceiver(int action, String deviceId) {
		Intent intent = new Intent();
		intent.setAction(M2MConstants.DEVICE_BROADCAST_FILTER);
		intent.putExtra("type", action);
		intent.putExtra("deviceId", deviceId);
		sendBroadcast(intent);
	}

	/**
	 * Full restart of scanning: the state goes back to idle, the old timer and UDP socket are torn
	 * down, and a new timer starts.
	 */
	public void startScanaroundWifiDevice(boolean is_scan) {
		WiFiSocketState = WIFISTATUS_IDEL;
		stopScanWifiDevice();
		startScanWifiDevice();
	}

	@Override
	public void onScreenOn() {
		screen_off_outtime = false;
		SCREENOFF_TIME_CNT = 0;
		screenIson = true;
		startScanWifiDevice();
		LogDG.d(TAG, "启动WIFI监听.....");
	}

	@Override
	public void onScreenOff() {
		LogDG.d(TAG, "手机屏幕已关闭...........");
		SCREENOFF_TIME_CNT = 0;
		screenIson = false;
	}

	@Override
	public void onUserPresent() {

	}

	/**
	 * The IP comes from the around list, not from the network. An id not seen in the current scan
	 * period, or seen without an IP, is reported as not online, and scanning restarts.
	 */
	@Override
	public void WriteWifiDevice(String deviceId, String Msg,
			boolean isLongconnect) {
		stopScanaroundWifiDevice();
		String ipAddr = getDeviceIpfromaroundDeviceList(deviceId);
		if (ipAddr != null)
			WifiDeviceLanConnectAndwritte(ipAddr, deviceId, Msg, isLongconnect);
		else {
			connectDeivceId = deviceId;
			wifirunProcessHandler.sendMessageDelayed(
					wifirunProcessHandler
							.obtainMessage(DEVICE_NOT_ONLINE), 0);
		}
	}

	@Override
	public void DirectWriteWifiConfig(String Msg, boolean isLongconnect) {
		stopScanaroundWifiDevice();
		String ipAddr =System.getProperty("lock.softap.host", "192.168.4.1");
		if (ipAddr != null)
			WifiDeviceLanConnectAndwritte(ipAddr, Msg, isLongconnect);
	}
	
	@Override
	public void bondWifiDevice(String userId) {
		is_Bond_Scan = true;
		doUserId = userId;
		wifirunProcessHandler.sendMessageDelayed(
				wifirunProcessHandler.obtainMessage(BOND_CONNECT_DEVICE),
				0);

	}

	/**
	 * Registers once; the receiver field doubles as the marker that unregisterSystemListener
	 * checks and clears.
	 */
	private void registerSystemListener() {
		// 注册WIFI状态广播
		if (wifistateListener == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifistateListener = new WiFiStateListenerReceiver();
			registerReceiver(wifistateListener, filter);
		}
	}

	private void unregisterSystemListener() {
		if (wifistateListener != null) {
			unregisterReceiver(wifistateListener);
			wifistateListener = null;
		}
	}

	// data store
	public static void setDeviceInfotosharedPrefs(JYWifiDevice WifiDevice) {
		// Each field is stored as "tag,value" in one string set under the device id. A null field
		// is written as the text "null". The tags must stay in step with the parser in
		// updateWifiDeviceList, and the preferences must already be open.
		Set<String> deviceset = new HashSet<String>();
		SharedPreferences.Editor editor1 = wifidevicetempsharePerfs.edit();
		deviceset.add("$@!P$@!," + WifiDevice.getUserpermisson());
		deviceset.add("$@!N$@!," + WifiDevice.getDevicename());
		deviceset.add("$@!ET$@!," + WifiDevice.getEndtime());
		deviceset.add("$@!ST$@!," + WifiDevice.getStarttime());
		deviceset.add("$@!U$@!," + WifiDevice.getStatus());
		deviceset.add("$@!T$@!," + WifiDevice.getDeviceType());
		deviceset.add("$@!NT$@!," + WifiDevice.getnettype());
		LogDG.e(TAG, "sharedPrefs device id:" + WifiDevice.getDeviceId());
		editor1.putStringSet(WifiDevice.getDeviceId(), deviceset);
		editor1.commit();
	}

	// 更新用户WIFI设备信息,并保存到SHARPREFS
	static void updateUserWifiDevice(JYWifiDevice WifiDevice) {
		// Updates a known user device in place and rewrites its stored set. Name, times, status
		// and permission are also copied to its entry in the around list; the type is kept. An
		// unknown id is appended off-LAN and stored as new.
		Set<String> deviceset = new HashSet<String>();
		if (userWifiDeviceList == null)
			userWifiDeviceList = new ArrayList<JYWifiDevice>();
		if (arondWifiDeviceList == null)
			arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
		for (JYWifiDevice userdevice : userWifiDeviceList) {
			if (userdevice.getDeviceId().equals(WifiDevice.getDeviceId())) {
				userdevice.setDevicename(WifiDevice.getDevicename());
				for (JYWifiDevice aroundDevice : arondWifiDeviceList) {
					if (aroundDevice.getDeviceId().equals(
							WifiDevice.getDeviceId())) {
						aroundDevice.setDevicename(WifiDevice.getDevicename());
						aroundDevice.setStarttime(WifiDevice.getStarttime());
						aroundDevice.setEndtime(WifiDevice.getEndtime());
						aroundDevice.setStatus(WifiDevice.getStatus());
						aroundDevice.setUserpermisson(WifiDevice
								.getUserpermisson());
					}
				}
				userdevice.setDevicename(WifiDevice.getDevicename());
				userdevice.setStarttime(WifiDevice.getStarttime());
				userdevice.setEndtime(WifiDevice.getEndtime());
				userdevice.setStatus(WifiDevice.getStatus());
				userdevice.setnettype(WifiDevice.getnettype());
				userdevice.setUserpermisson(WifiDevice.getUserpermisson());
				SharedPreferences.Editor editor2 = wifidevicetempsharePerfs
						.edit();
				deviceset.add("$@!P$@!," + userdevice.getUserpermisson());
				deviceset.add("$@!N$@!," + userdevice.getDevicename());
				deviceset.add("$@!ET$@!," + userdevice.getEndtime());
				deviceset.add("$@!ST$@!," + userdevice.getStarttime());
				deviceset.add("$@!U$@!," + userdevice.getStatus());
				deviceset.add("$@!T$@!," + userdevice.getDeviceType());
				deviceset.add("$@!NT$@!," + userdevice.getnettype());
				LogDG.e(TAG,
						"sharedPrefs device id:" + userdevice.getDeviceId());
				editor2.putStringSet(userdevice.getDeviceId(), deviceset);
				editor2.commit();
				LogDG.d(TAG, "already update device info：" + WifiDevice.getDeviceId()
						+ "---> device name" + WifiDevice.getDevicename());
				// Returns after the first match, so a second entry with the same id isn't updated.
				return;
			}
		}
		WifiDevice.setLan(false);
		userWifiDeviceList.add(WifiDevice);
		// 同时插入到本地存储中.
		setDeviceInfotosharedPrefs(WifiDevice);
	}

	public void stopScanaroundWifiDevice() {
		stopScanWifiDevice();
	}

	/**
	 * Clears memory only; stored devices reload on the next updateWifiDeviceList, since the user
	 * list is then empty.
	 */
	public void clearDeviceList() {
		if (userWifiDeviceList != null)
			userWifiDeviceList.clear();
		if (arondWifiDeviceList != null)
			arondWifiDeviceList.clear();
	}

	public void setDouserId(String userId) {
		doUserId = userId;
	}


	/**
	 * The user list is a plain ArrayList, so the break right after remove keeps the for-each from
	 * resuming over the changed list. The around list is copy-on-write. The preferences must
	 * already be open.
	 */
	public static void removeWifiDevice(String deviceId) {
		LogDG.d(TAG, "remove wifi device id：" + deviceId);
		if (arondWifiDeviceList == null)
			arondWifiDeviceList = new CopyOnWriteArrayList<JYWifiDevice>();
		if (userWifiDeviceList == null)
			userWifiDeviceList = new ArrayList<JYWifiDevice>();
		for (JYWifiDevice userdevice : userWifiDeviceList) {
			if (userdevice.getDeviceId().equals(deviceId)) {
				userWifiDeviceList.remove(userdevice);
				SharedPreferences.Editor editor1 = wifidevicetempsharePerfs
						.edit();
				editor1.remove(deviceId);
				editor1.commit();
				LogDG.d(TAG, "already remove device id：" + deviceId);
				break;
			}
		}
		for (JYWifiDevice userdevice : arondWifiDeviceList) {
			if (userdevice.getDeviceId().equals(deviceId)) {
				arondWifiDeviceList.remove(userdevice);
				LogDG.d(TAG, "already remove device id：" + deviceId);
				break;
			}
		}
	}

	/**
	 * Also erases the stored devices, so nothing reloads; this needs the preferences opened
	 * earlier.
	 */
	public static void removeAllWifiDevice() {
		wifidevicetempsharePerfs.edit().clear().commit();
		if (userWifiDeviceList != null)
			userWifiDeviceList.clear();
		if (arondWifiDeviceList != null)
			arondWifiDeviceList.clear();
	}

	/**
	 * Each listener is created and started once per instance, with this service receiving its
	 * callbacks.
	 */
	private void registerListener() {
		if (screenListener == null) {
			screenListener = new ScreenListener(this);
			screenListener.begin(this);
		}
		if (messageListener == null) {
			messageListener = new LanMessageListener(this);
			messageListener.begin(this);
		}
	}

	/**
	 * The fields are not nulled, so a later registerListener in this instance won't recreate the
	 * listeners.
	 */
	private void unregisterListener() {
		if (screenListener != null) {
			screenListener.unregisterListener();
		}
		if (messageListener != null) {
			messageListener.unregisterListener();
		}
	}

	/**
	 * Only clears the start-up flag; the service keeps running and its listeners stay registered.
	 */
	@Override
	public void stopService() {
		is_run=false;
	}

	@Override
	public void onDestroy() {
		is_run=false;
		// 取消注册的服务
		unregisterSystemListener();
		stopScanaroundWifiDevice();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			NotificationManager mManager = (NotificationManager) this
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			mManager.cancel(NOTICE_ID);
		}
		LogDG.d(TAG, "DaemonService---->onDestroy，前台service被杀死");
		Intent intent = new Intent(getApplicationContext(),
				KBLanDeviceService.class);
		startService(intent);
		unregisterListener();
		super.onDestroy();
	}
}
