/*
 * Runs as a sticky Android service that keeps a periodic Bluetooth LE scan going, matches found
 * devices against a locally stored device list, and, on API 23 and up with induction enabled,
 * advertises and hosts a GATT server that lock hardware can write to. A 500 ms timer drives the
 * scan cycle: each idle tick counts up, and once past the limit it prunes the nearby-device list
 * and starts another six-second scan. Screen, Bluetooth-state and message listeners suspend,
 * resume or restart that cycle. Device records persist in private SharedPreferences as tagged
 * string sets, and static lists hold them so static helpers can update them. A 20-byte write to
 * the GATT server is checked against the stored list and answered with a notification.
 */
package com.jalnorix.sdk.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Vibrator;

import com.dalverix.kob.wifi.Notifier;
import com.dalverix.kob.wifi.R;
import com.jalnorix.bluetooth.BLEDeviceEpd;
import com.jalnorix.bluetooth.JYBLEDevice;
import com.jalnorix.bluetooth.LiteBluetooth;
import com.jalnorix.bluetooth.SDKUitls;
import com.jalnorix.bluetooth.scan.OldBLEPeriodScanCallback;
import com.jalnorix.bluetooth.scan.PeriodScanCallback;
import com.jalnorix.sdk.JYYLSDKDevelop;
import com.jalnorix.sdk.JYYLSDKTools;
import com.jalnorix.sdk.config.LogDG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener interfaces, so the screen and message listeners created in
 * init_ListenerAndReciver call back into this instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class KBBLECoreService extends Service implements ScreenListener.ScreenStateListener,MessageListener.MessageReciveListener{

	private static final String TAG = "KBBLECoreService";

	/**
	 * Created once Bluetooth initialisation succeeds; the static scan start and stop helpers
	 * expect it to be non-null before they run.
	 */
	private static LiteBluetooth btInstants;
	/**
	 * Updated by BluetoothManagerInit and the adapter state receiver, and read by
	 * getaroundBLEDevice and onScreenOn.
	 */
	private static boolean BTisEnable = false;

	/**
	 * True while a period scan is running. onScanTimeout clears it, and the timer only starts a
	 * new scan when it is false.
	 */
	private static boolean mScanning = false;
	/**
	 * Cleared by SuspendScanBLEDevice, which makes every timer tick do nothing until
	 * exitSuspendScanBLEDevice sets it again.
	 */
	private static boolean isEnableScan=true;

	/**
	 * Limit for the screen-off tick counter; at 500 ms per tick the scan stops roughly 16 seconds
	 * after the screen goes off. The same value is also passed to BLEDeviceBroadcastUnpack.
	 */
	private static final int SCREENOFF_WAITTIME=30;

	/**
	 * Counts 500 ms ticks while no scan runs. It resets to zero when a new scan starts or a scan
	 * is stopped.
	 */
	private static int BLESEARCH_CNT = 0;
	private static int SCREENOFF_TIME_CNT = 0;
	private static boolean screenIson = true;
	/**
	 * Set once the screen-off wait has run out; while true the timer task skips all its work.
	 */
	private boolean screen_off_outtime = false;
	private MessageListener messageListener;
	
	/**
	 * Devices the user holds, loaded from preferences or replaced by onLoadwDeviceList; scan
	 * results are only kept when their id is in this list.
	 */
	private static List<JYBLEDevice> userBLEDeviceList;
	/**
	 * Devices seen by recent scans. Entries may be the very same objects held in
	 * userBLEDeviceList.
	 */
	private static List<JYBLEDevice> arondBLEDeviceList;

	private static final String SERVICE_NAME = "com.jalnorix.sdk.service.KBBLECoreService";

	private static PeriodScanCallback BLEDeviceScanCallback;
	private static OldBLEPeriodScanCallback oldBLEDeviceScanCallback;
	
	private Timer ScanTimer = null;
	private TimerTask ScanTaskTimer = null;
	/**
	 * Backing store for userBLEDeviceList, keyed by device id. Whichever static helper runs first
	 * opens it lazily.
	 */
	private static SharedPreferences bledevicetempsharePerfs;
	private ScreenListener screenListener;
	/**
	 * Idle-tick limit: after a scan ends, the timer waits 18 ticks (about 9 seconds) before
	 * starting the next scan.
	 */
	private static final int BLESEACH_PEROID = 16;
	/**
	 * Set when the screen-off timeout stops scanning; RestartScanBLEDevice consumes it once.
	 */
	private boolean is_allow_restart = false;

	/**
	 * When false, Bluetooth turning on and service start do not begin the scan timer.
	 */
	public static boolean isAutoScan = true;
	private JYYLSDKDevelop SDKDevelop;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reacts to adapter power changes: scanning and the GATT server are torn down while turning
	 * off and brought back up once the adapter is on.
	 */
	private BroadcastReceiver BLEstateReceiver = new BroadcastReceiver() {
	    	@Override
		public void onReceive(Context context, Intent intent) {
	    		switch (intent.getAction()) {
	    		case BluetoothAdapter.ACTION_STATE_CHANGED:
				// A missing extra yields 0, which matches no case and is ignored.
				int blueState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 0);
				LogDG.i(TAG,"BT State broadcaster id"+blueState);
				switch (blueState) {
				// Stopping scans here as well as cancelling the timer means ScanTimer is null
				// afterwards, so the STATE_ON branch can build a fresh timer.
				case BluetoothAdapter.STATE_TURNING_OFF:
					BTisEnable = false;
					if(SDKDevelop.getInductionState()){
						stopGATTServer();
					}					
					closeScanBLEDevice();
					LogDG.d(TAG,"onReceive---------STATE_TURNING_OFF");
					break;
				// Resets all screen-off bookkeeping so a timeout from before the adapter went off
				// does not keep the new timer idle.
				case BluetoothAdapter.STATE_ON:			
					BTisEnable = true;
					screen_off_outtime = false;
					SCREENOFF_TIME_CNT = 0;
					screenIson = true;					
					if(isAutoScan)
					startScanBLEDevice();					
					// The advertiser and GATT server are only started on API 23 and up; older
					// versions skip them silently here.
					if (SDKDevelop.getInductionState() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							startGATTServer(SDKDevelop.getuserId());
						}
					}
					LogDG.d(TAG,"onReceive---------STATE_ON");
					break;
				case BluetoothAdapter.STATE_CONNECTED:
					LogDG.d(TAG,"onReceive---------STATE_CONNECTED");
					break;
				case BluetoothAdapter.STATE_DISCONNECTED:
					LogDG.d(TAG,"onReceive---------STATE_DISCONNECTED");
					break;
				default:
					break;
				}    			
	    			break;
	    		}
		}
	};
	
	/**
	 * Called only from BluetoothManagerInit when the BluetoothManager is first obtained, so the
	 * receiver is registered at most once per service instance.
	 */
	private void regiserBluetoothBroadcastReciver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙状态
		this.registerReceiver(BLEstateReceiver, filter);
	}

	/**
	 * Runs from onDestroy. The receiver field is always assigned, so the null check always passes.
	 */
	private void unregiserBluetoothBroadcastReciver() {
		if (this.BLEstateReceiver != null) {
			this.unregisterReceiver(BLEstateReceiver);
		}
	}
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGattServer bluetoothGattServer;
	/**
	 * Holds the primary service built by initServices; characteristicRead is its notify
	 * characteristic and is used to push replies.
	 */
	private BluetoothGattService SmartLockBleservice;
	private BluetoothLeAdvertiser bluetoothLeAdvertiser;
 	private AdvertiseCallback advcallback ;
 	private BluetoothGattCharacteristic characteristicRead;
 	private AdvertiseSettings settings;
	private AdvertiseData scanResponseData;
	/**
	 * Manufacturer id placed in every advertisement built by createIBeaconAdvertiseData.
	 */
	private final static short ADV_OPENLOCK=(short)0x2101;

	/**
	 * Stops the current advertisement and closes the GATT server. The fields keep their
	 * references, and initServices closes any existing server again before it opens a new one.
	 */
	private void stopGATTServer(){
		if(bluetoothLeAdvertiser!=null)
		bluetoothLeAdvertiser.stopAdvertising(advcallback);
		if(bluetoothGattServer!=null)
		bluetoothGattServer.close();
	}
	
	/**
	 * Returns 0 when advertising started, 1 when no BluetoothManager was available, 2 when there
	 * is no adapter, and 3 when no advertiser exists or the API level is below 23. Most outcomes
	 * are also broadcast as START_IBEACON_RESULT with result 0 (started), 1 (no advertiser or API
	 * too low) or 2 (no adapter). The LOGINUSERID parameter is not read.
	 */
	@SuppressLint("InlinedApi")
	private int startGATTServer(String LOGINUSERID){
		int serverresult=0;
		// Connectable, low-latency, high-power settings, so lock hardware can find and connect to
		// the phone quickly.
		settings = new AdvertiseSettings.Builder()
			       .setConnectable(true)
			       .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
			       .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
			       .build();
		// The scan response carries the server service UUID and the TX power; the main
		// advertisement carries only the manufacturer data.
		scanResponseData = new AdvertiseData.Builder()
				.addServiceUuid(new ParcelUuid(SDKUitls.UUID_SERVER))
			       .setIncludeTxPowerLevel(true)
			       .build();		
		// A fresh callback object is created on each call, and stopGATTServer later stops
		// advertising with whichever callback is stored last.
		advcallback = new AdvertiseCallback() {
			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {				
				LogDG.d(TAG,"BLE advertisement added successfully");
			}

			@Override
			public void onStartFailure(int errorCode) {	
				LogDG.e(TAG,"Failed to add BLE advertisement, reason: " + errorCode);
			}
		};
			
		// An existing advertiser means an earlier call ran, so the manager and adapter are already
		// cached and only advertising and the GATT service need restarting.
		if (bluetoothLeAdvertiser != null) {
			bluetoothLeAdvertiser.stopAdvertising(advcallback);
			bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
			if (bluetoothLeAdvertiser != null) {
				bluetoothLeAdvertiser.startAdvertising(settings,	//create advertising data,always 2101h operation
						KBBLECoreService.createIBeaconAdvertiseData(KBBLECoreService.ADV_OPENLOCK), scanResponseData,
						advcallback);

				initServices();
				SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 0);
				serverresult=0;
			} else {
				SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 1);
				serverresult=3;
			}
		} else {
			// First start: obtains the manager and adapter from the system before advertising.
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
				if (mBluetoothManager == null) {
					LogDG.e(TAG,"Unable to initialize BluetoothManager.");
					serverresult=1;
				} else {
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						LogDG.e(TAG, "Unable to obtain a BluetoothAdapter.");
						SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 2);
						serverresult=2;
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
							if (bluetoothLeAdvertiser != null) {
								bluetoothLeAdvertiser.startAdvertising(settings,	//create advertising data,always 2101h operation
										KBBLECoreService.createIBeaconAdvertiseData(KBBLECoreService.ADV_OPENLOCK), scanResponseData,
										advcallback);
								SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 0);
								serverresult=0;
							} else {
								SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 1);
								serverresult=3;
							}
						} else {
							SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 1);
							serverresult=3;
						}
					}
				}
			} else {

				// The manager is cached but no advertiser has been stored yet, so the adapter is
				// fetched again before advertising.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						LogDG.e(TAG, "Unable to obtain a BluetoothAdapter.");
						serverresult=2;
					}else{						
						bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
						if (bluetoothLeAdvertiser != null) {
							bluetoothLeAdvertiser.startAdvertising(settings,	//create advertising data,always 2101h operation
									KBBLECoreService.createIBeaconAdvertiseData(KBBLECoreService.ADV_OPENLOCK), scanResponseData,
									advcallback);
							initServices();
							SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 0);
							serverresult=0;
						} else {
							SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 1);
							serverresult=3;
						}
					}
				} else {
					SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 1);
					serverresult=3;
				}
			}
		}
		// Callers in this class ignore the returned code and rely on the broadcast instead.
		return serverresult;
	}

	 /**
	 * Builds advertise data carrying the fixed flag bytes under the given manufacturer id.
	 */
	 public static AdvertiseData createIBeaconAdvertiseData(short cmdflag) {
	    		// These five bytes are copied into a fresh array, so the builder gets its own
	    		// array instead of the literal. With ADV_OPENLOCK they are advertised under
	    		// manufacturer id 0x2101.
	    		byte FLAG_BUFFER[] = {0x25,0x46,0x78,0x35,0x39};//启动指示标志
			byte[] manufacturerData = new byte[5];
			System.arraycopy(FLAG_BUFFER, 0, manufacturerData, 0, 5);
			AdvertiseData.Builder builder = new AdvertiseData.Builder();
			builder.addManufacturerData(cmdflag,	manufacturerData);
			return builder.build();
	 }
	
 /**
  * Must run after mBluetoothManager is set, because openGattServer is called on it.
  */
 private void initServices() {
     // Closing the old server first prevents a second server with a duplicate service from staying
     // open.
     if(bluetoothGattServer!=null)bluetoothGattServer.close();
     bluetoothGattServer = mBluetoothManager.openGattServer(this, bluetoothGattServerCallback);
     // A client writes requests to the write characteristic and receives replies as notifications
     // on the read characteristic, which is why the latter carries only PROPERTY_NOTIFY.
     SmartLockBleservice = new BluetoothGattService(SDKUitls.UUID_SERVER,
             BluetoothGattService.SERVICE_TYPE_PRIMARY);
     // WRITE
     BluetoothGattCharacteristic characteristicWrite = new BluetoothGattCharacteristic(SDKUitls.UUID_CHARWRITE,
             BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
             BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
     SmartLockBleservice.addCharacteristic(characteristicWrite);

     // READ
     characteristicRead = new BluetoothGattCharacteristic(SDKUitls.UUID_CHARREAD,
             BluetoothGattCharacteristic.PROPERTY_NOTIFY,
             BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
     // A writable descriptor lets the client write to enable notifications;
     // onDescriptorWriteRequest answers that write with success.
     BluetoothGattDescriptor dread =
     new BluetoothGattDescriptor(SDKUitls.UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE);
     characteristicRead.addDescriptor(dread);
     SmartLockBleservice.addCharacteristic(characteristicRead);
     bluetoothGattServer.addService(SmartLockBleservice);      
     LogDG.e(TAG,"2. initServices ok");
 }

 /**
  * Every request is answered with GATT_SUCCESS; only characteristic writes lead to further
  * processing, in onResponseToClient.
  */
 private BluetoothGattServerCallback bluetoothGattServerCallback = new BluetoothGattServerCallback() {
     @Override
     public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
         if (status == BluetoothGatt.GATT_SUCCESS) {
             LogDG.d(TAG,"onConnectionStateChange:status ---> success");
         } else {
             LogDG.d(TAG,"onConnectionStateChange:status ---> failed");
         }
         if (newState == BluetoothGatt.STATE_DISCONNECTED) {
             LogDG.d(TAG,"onConnectionStateChange ---> disconnected");
         } else if (newState == BluetoothGatt.STATE_CONNECTED) {
             LogDG.d(TAG,"onConnectionStateChange ---> connected");
         }
         LogDG.d(TAG,"onConnectionStateChange status="+status+"->"+newState);
     }

     @Override
     public void onServiceAdded(int status, BluetoothGattService service) {
         LogDG.e(TAG,String.format("onServiceAdded：status = %s", status));
     }

     @Override
     public void onCharacteristicReadRequest(BluetoothDevice device,
                                             int requestId,
                                             int offset,
                                             BluetoothGattCharacteristic characteristic) {
         LogDG.e(TAG,String.format("onCharacteristicReadRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
         LogDG.e(TAG,String.format("onCharacteristicReadRequest：requestId = %s, offset = %s", requestId, offset));
         // Returns the characteristic's entire current value, with the offset passed through
         // unchanged.
         bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
     }

     @Override
     public void onCharacteristicWriteRequest(BluetoothDevice device,
                                              int requestId,
                                              BluetoothGattCharacteristic characteristic,
                                              boolean preparedWrite,
                                              boolean responseNeeded,
                                              int offset,
                                              byte[] requestBytes) {
         LogDG.e(TAG,String.format("3.onCharacteristicWriteRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
         LogDG.e(TAG,String.format("3.onCharacteristicWriteRequest：requestId = %s, preparedWrite=%s, responseNeeded=%s, offset=%s, value=%s",
          requestId, preparedWrite, responseNeeded, offset, JYYLSDKTools.toHexString(requestBytes)));
         // The response echoes the written bytes back to the client before the request is
         // interpreted, so the acknowledgement never depends on the lock check.
         bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, requestBytes);         
         // Any reply is sent separately as a notification on characteristicRead.
         onResponseToClient(requestBytes, device, requestId, characteristic);         
     }
     @Override
     public void onDescriptorWriteRequest(BluetoothDevice device,
                                          int requestId,
                                          BluetoothGattDescriptor descriptor,
                                          boolean preparedWrite,
                                          boolean responseNeeded,
                                          int offset,
                                          byte[] value) {
         LogDG.e(TAG,String.format("2.onDescriptorWriteRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
         LogDG.e(TAG,String.format("2.onDescriptorWriteRequest：requestId = %s, preparedWrite = %s, responseNeeded = %s, offset = %s, value = %s,",
                 requestId, preparedWrite, responseNeeded, offset, JYYLSDKTools.toHexString(value)));
         // Echoes the written descriptor value, which completes the client's subscription write.
         bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
     }
     @Override
     public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
         LogDG.e(TAG,String.format("onDescriptorReadRequest：device name = %s, address = %s", device.getName(), device.getAddress()));
         LogDG.e(TAG,String.format("onDescriptorReadRequest：requestId = %s", requestId));

         // Descriptor reads are acknowledged with a null value.
         bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
     }
     @Override
     public void onNotificationSent(BluetoothDevice device, int status){
         LogDG.e(TAG,String.format("5.onNotificationSent：device name = %s, address = %s", device.getName(), device.getAddress()));
         LogDG.e(TAG,String.format("5.onNotificationSent：status = %s", status));
     }

	@Override
	public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {		
		LogDG.e(TAG,String.format("onExecuteWrite：requestId = %s", requestId));
	}   
 };
 
 /**
  * Parses space-separated hex pairs, for example "FE 10 0A" gives {-2, 16, 10}: parseInt returns
  * 254, which the byte cast wraps. A double space yields an empty token, and parseInt then throws
  * NumberFormatException.
  */
 private byte[] HexStringToHexByte(String strValue){
	 byte[] srtbyte;
	 // trim removes outer spaces only, so the string from BLEDeviceEpd must use single spaces
	 // between bytes.
	 String[]  strdata=strValue.trim().split(" ");
	 srtbyte=new byte[strdata.length];
	 for(int i=0;i<strdata.length;i++){
		 srtbyte[i]=(byte)Integer.parseInt(strdata[i],16);
	 }
	 return srtbyte;
 }
/**
 * Handles one 20-byte lock request, decides whether to allow opening, and notifies the client with
 * a 20-byte reply. Any other length, or a header that doesn't match, is ignored with no reply.
 */
private void onResponseToClient( byte[] reqeustBytes,BluetoothDevice device,int requestId, 
		BluetoothGattCharacteristic characteristic) {
	     LogDG.i(TAG,"4."+"收到:"+JYYLSDKTools.BTbytesToHexString(reqeustBytes));
	     // The user id is converted to bytes and then to hex text so it can be packed into the
	     // open or binding command strings.
	     String bleuserId = JYYLSDKTools.BTbytesToHexString(JYYLSDKTools.userIdtoBytes(SDKDevelop.getuserId()));
	     // Replies are always 20 bytes. A shorter packed command is padded with trailing zeros,
	     // and one longer than 20 bytes makes System.arraycopy throw.
	     byte[] SendDataBuffer=new byte[20];
	     byte[] idByte=new byte[11];
	     String FLAG="";
	     byte databuffer[];
	     // Accepted frames are exactly 20 bytes with 0xFE at index 0 and 0x10 at indexes 1 and 4.
	     if((reqeustBytes.length==20)
	    		 &&(String.format("0x%02X",reqeustBytes[0]).equals("0xFE"))&&(String.format("0x%02X",reqeustBytes[1]).equals("0x10"))
	    		 &&(String.format("0x%02X",reqeustBytes[4]).equals("0x10"))){
	    	 
	    	// Byte 17 is read unsigned and subtracted from 120; for example 0x3C (60) gives 60.
	    	// Below, a distance value of at least this number counts as close enough.
	    	int rssi= 120-(reqeustBytes[17]&0xff);
   			LogDG.i(TAG,"RSSI:"+rssi+";"+SDKDevelop.getDistanceValue());
	    	 // Bytes 5 to 15 form the 11-byte id text. Bytes 7 and 8 fall inside it and also
	    	 // choose the flag just below.
	    	 for(int i=0;i<11;i++)idByte[i]=reqeustBytes[i+5];
	    	 LogDG.i(TAG,JYYLSDKTools.byteArrayToStr(idByte));
	    	// 门锁控制指令
	    	 if(String.format("0x%02X",reqeustBytes[7]).equals("0x30")&&(String.format("0x%02X",reqeustBytes[8]).equals("0x31"))){
	    		 // "BA" when bytes 7 and 8 are 0x30 0x31, "BR" when they are 0x30 0x32. Any other
	    		 // pair leaves FLAG empty, and the rebuilt id then has no flag.
	    		 FLAG="BA";
	    	 }else if(String.format("0x%02X",reqeustBytes[7]).equals("0x30")&&(String.format("0x%02X",reqeustBytes[8]).equals("0x32"))){
	    		 FLAG="BR";
	    	 }	    				    							 
			// The id text must contain a ';'. Without one the request is dropped with no reply.
			String[] idbuffer=JYYLSDKTools.byteArrayToStr(idByte).split(";");
			if(idbuffer.length>=2){
				// Rebuilds the stored id form by putting the flag after the separator; for example
				// "AB;123" with FLAG "BA" becomes "AB;BA123".
				String deviceId=idbuffer[0] + ";" + FLAG + idbuffer[1];
				JYBLEDevice userdevice;
				// Out of range goes to the else branch, which alerts locally (notification, sound,
				// vibration) and still sends the binding reply.
				if(SDKDevelop.getDistanceValue()>=rssi){
					//judge lock can or not
					userdevice=getDeviceinfo(deviceId);
					// Opening requires both a stored device with this id and a stored MAC equal to
					// the connected client's address, ignoring case.
					if(userdevice!=null&&device.getAddress().equalsIgnoreCase(userdevice.getdeviceMac())){						
						// Status 0 and 3 allow opening; any other result from judgeIsInvalid sends
						// the binding reply instead.
						int DeviceStatus=JYYLSDKTools.judgeIsInvalid(userdevice.getstatus(),
								userdevice.getuserpermisson(), userdevice.getstarttime(), userdevice.getendtime());
						// judge lock is invalid or expire
						if(DeviceStatus==0||DeviceStatus==3){
							//可以开锁																			
							databuffer=HexStringToHexByte(BLEDeviceEpd.PackOpenbuf("00",bleuserId));
							// An empty packed command sends nothing and shows no notification, so
							// the client receives no reply.
							if(databuffer.length>0){
								LogDG.d(TAG, "send data length："+databuffer.length);
								// Setting the value before notifyCharacteristicChanged matters,
								// because the notification carries the characteristic's current
								// value. The false argument asks for a notification, not an
								// indication.
								System.arraycopy(databuffer, 0, SendDataBuffer, 0, databuffer.length);
								characteristicRead.setValue(SendDataBuffer);
								bluetoothGattServer.notifyCharacteristicChanged(device, characteristicRead, false);
								Notifier notifier = new Notifier(this);	//弹出提示						
								notifier.notify("感应开门提示", "["+userdevice.getdevicename()+"]开锁成功!", "[KOB开门]");	
							}							
						}else{
							//不能开锁
							databuffer=HexStringToHexByte(BLEDeviceEpd.Packbindingbuf(bleuserId));
							// Same reply path as the open case, but with the binding command and a
							// no-permission message naming the device.
							if(databuffer.length>0){
								LogDG.d(TAG, "send data length："+databuffer.length);
								System.arraycopy(databuffer, 0, SendDataBuffer, 0, databuffer.length);
								characteristicRead.setValue(SendDataBuffer);
								bluetoothGattServer.notifyCharacteristicChanged(device, characteristicRead, false);
								Notifier notifier = new Notifier(this);	//弹出提示						
								notifier.notify("感应开门提示", "["+userdevice.getdevicename()+"]您还无此门禁的开门权限!", "[KOB开门]");								
							}
						}
					}else{				    					
					//不能开锁
					databuffer=HexStringToHexByte(BLEDeviceEpd.Packbindingbuf(bleuserId));
					// Unknown id or MAC mismatch: binding reply plus a generic no-permission
					// notification, since there is no device name to show.
					if(databuffer.length>0){
						LogDG.d(TAG, "send data length："+databuffer.length);
						System.arraycopy(databuffer, 0, SendDataBuffer, 0, databuffer.length);
						characteristicRead.setValue(SendDataBuffer);
						bluetoothGattServer.notifyCharacteristicChanged(device, characteristicRead, false);
						Notifier notifier = new Notifier(this);	//弹出提示						
						notifier.notify("感应开门提示",  "您还无此门禁的开门权限!", "[KOB开门]");
						}
					}	
		    }else{
				// The notification is shown before the reply, so the user is alerted even if
				// packing the command produces no bytes.
				Notifier notifier = new Notifier(this);	//弹出提示		
				notifier.notify("感应开门提示","有人按门铃,手机距离门禁机过远!", "[KOB开门]");
				// 警铃警示
				soundPool.play(1, 1, 1, 0, 2, 1);// 警报音提示        
				// The sound above uses loop 2, so it plays three times; the vibration lasts 300
				// ms.
				vibrator.vibrate(300);// 300毫秒震动
				// The binding reply tells the lock the request was not granted.
				databuffer=HexStringToHexByte(BLEDeviceEpd.Packbindingbuf(bleuserId));
				if(databuffer.length>0){
					LogDG.d(TAG, "send data length："+databuffer.length);
					System.arraycopy(databuffer, 0, SendDataBuffer, 0, databuffer.length);
					characteristicRead.setValue(SendDataBuffer);
					bluetoothGattServer.notifyCharacteristicChanged(device, characteristicRead, false);						
				}
		    }	    		
		}
	}	
}
 
//判断设备是否支持BLE, 获取BL的ADAPTER
  @SuppressLint("InlinedApi")
private boolean BluetoothManagerInit() {
      // For API level 18 and above, get a reference to BluetoothAdapter through
      // BluetoothManager.
	  LogDG.d(TAG, "BluetoothManager device initialize...");
      // The first successful lookup also registers the adapter state receiver. Later calls only
      // refresh BTisEnable.
      if (mBluetoothManager == null) {
          mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
          if (mBluetoothManager == null) {
          	LogDG.e(TAG, "Unable to initialize BluetoothManager.");
              return false;
          }
          // foudation receiver and regiser
			regiserBluetoothBroadcastReciver();			
          
				// Without an adapter the method returns false before the vibrator and sound pool
				// are set up, and the callers then skip all scanning and GATT setup.
				BluetoothAdapter adapter = mBluetoothManager.getAdapter();
				if (adapter == null) {
					LogDG.e(TAG, "Unable to obtain a BluetoothAdapter.");
					return false;
				}
				
				// Stored so startup can decide whether to begin scanning immediately or wait for
				// the STATE_ON broadcast.
				if (!adapter.isEnabled() ) {
					BTisEnable = false;
					LogDG.e(TAG,"BlueAdapter is'nt open");
				}else{
					BTisEnable = true;
				}
      } else {
              // A cached manager means initialisation ran before; the adapter state is re-read
              // because it may have changed since.
              BluetoothAdapter adapter = mBluetoothManager.getAdapter();
              if (adapter == null) {
              	LogDG.e(TAG, "Unable to obtain a BluetoothAdapter.");
                  return false;
              }  
              if (!adapter.isEnabled() ) {
      			LogDG.e(TAG,"BlueAdapter is'nt open");
      			BTisEnable = false;
      		}else{
      			BTisEnable = true;
      		}
      }      
      // Both the vibrator and the sound pool are used by the too-far alert in onResponseToClient.
      vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);	//振动 				
	  // Created only once, so repeated initialisation does not load the sample again.
	  if (soundPool == null) {
		  // Up to 10 simultaneous streams on the system audio stream; the last argument is the
		  // sample-rate converter quality.
		  soundPool = new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
		  // soundPool.play(1, ...) in onResponseToClient relies on this sample being given sound
		  // id 1.
		  soundPool.load(this, R.raw.sharkvioce1, 1);// 音频文件1
	  }
	  return true;
  }
  /**
   * onCreate normally runs first and sets is_run, so this body is skipped on later start requests;
   * START_STICKY asks the system to recreate the service if it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // The same startup as onCreate, but here the device list is loaded before SDKDevelop exists
	  // and before scanning begins.
	  if(!is_run) {
      	is_run = true;
      	LogDG.e(TAG,"启动了BLESERVICE............");
      	if(BluetoothManagerInit()){        			
			 // Must exist before startScanBLEDevice, because the static scan helpers call
			 // btInstants directly.
			 btInstants = new LiteBluetooth(KBBLECoreService.this, SDKUitls.UUID_SERVER);
			//init listener and Reciver
			init_ListenerAndReciver();

			// Loading stored devices first means setaroundBLEDevice can match the first scan
			// results.
			updateBLEDeviceList();

			// Read right after for the induction flag and the user id.
			SDKDevelop=new JYYLSDKDevelop(KBBLECoreService.this);

			if (BTisEnable) {
				if(isAutoScan)
				startScanBLEDevice();

				if (SDKDevelop.getInductionState() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						startGATTServer(SDKDevelop.getuserId());
					}
				}
			}
        }
      }
      // Returned even when initialisation failed, so the system may restart the service later.
      return START_STICKY;
  }  
/**
 * Creates each listener once and starts it with this service as the callback target; onDestroy
 * unregisters both.
 */
private void init_ListenerAndReciver()
{
	if(screenListener == null)
	{
		screenListener = new ScreenListener(KBBLECoreService.this);
		screenListener.begin(this);
	}
	if(messageListener == null)
	{

		messageListener = new MessageListener(KBBLECoreService.this);
		messageListener.begin(this);
	}
}
/**
 * Guards against running startup twice, since both onCreate and onStartCommand can run it;
 * onDestroy clears it.
 */
private boolean is_run = false;
private Vibrator vibrator;
private SoundPool soundPool = null;
  /**
   * The scan may start before updateBLEDeviceList runs at the end of this block, so the first
   * results can arrive before the stored list is loaded.
   */
  @Override
  public void onCreate() {
  		// If BluetoothManagerInit fails, only the device list is loaded and no listeners are
  		// created.
  		if(!is_run) {
  		is_run = true;
        LogDG.e(TAG,"启动了BLESERVICE............");
      	if(BluetoothManagerInit()){        			
			 btInstants = new LiteBluetooth(KBBLECoreService.this, SDKUitls.UUID_SERVER);
      		SDKDevelop=new JYYLSDKDevelop(KBBLECoreService.this);
      		//init listener and Reciver
      		init_ListenerAndReciver();
      	if(BTisEnable){
      		if(isAutoScan)
      		//init BLE device scanner
          	startScanBLEDevice();
      		//judge bluetooth is support advertising ?
      		//if support,add iBeacon check switch
      		if (SDKDevelop.getInductionState() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					startGATTServer(SDKDevelop.getuserId());
				}
      		}
      }}
  		// Runs only on the first start, after scanning has possibly begun, and fills
  		// userBLEDeviceList if it is empty.
  		updateBLEDeviceList();
  		}
        // super.onCreate runs last, after all setup.
        super.onCreate();
  }
  
  // update or remove user and about device
  public static void removeBLEDevice(Context context,String deviceId){
	  // Removes the first match from the user list and its preference entry, then the first match
	  // from the nearby list. An unknown id changes nothing.
	  LogDG.d(TAG, "remove wifi device id："+deviceId);
	  if(bledevicetempsharePerfs==null)
		  bledevicetempsharePerfs=context.getSharedPreferences("kobsdkcommeshareperfsbledevicetemp", Context.MODE_PRIVATE);	
	  if(userBLEDeviceList==null)userBLEDeviceList=new ArrayList<JYBLEDevice>();
	  if(arondBLEDeviceList==null)arondBLEDeviceList=new ArrayList<JYBLEDevice>();
	  // Each loop breaks straight after remove, so the for-each iterator is not advanced over the
	  // modified list and does not throw ConcurrentModificationException.
	  for (JYBLEDevice userdevice : userBLEDeviceList) {
		  if(userdevice.getdeviceId().equals(deviceId)){
			  userBLEDeviceList.remove(userdevice);
			  SharedPreferences.Editor editor1 = bledevicetempsharePerfs.edit();
			  editor1.remove(deviceId);
			  editor1.commit();
			  LogDG.d(TAG, "already remove device id："+deviceId);
			  // A device found only in the nearby list is still removed by the second loop.
			  break;
		  }
	 }
	  // The nearby entry may be the same object as the user entry, so both lists are checked
	  // separately.
	  for (JYBLEDevice userdevice : arondBLEDeviceList) {
		  if(userdevice.getdeviceId().equals(deviceId)){
			  arondBLEDeviceList.remove(userdevice);
			  LogDG.d(TAG, "already remove device id："+deviceId);
			  break;
		  }
	 }
  }
  
  /**
   * Writes one device as a string set under its id. bledevicetempsharePerfs must already be open,
   * which updateUserBLEDevice and updateBLEDeviceList ensure.
   */
  public static void setDeviceInfotosharedPrefs(JYBLEDevice BLEDevice){
	  SharedPreferences.Editor editor1 = bledevicetempsharePerfs.edit();
	  // Each entry is "tag,value" with a distinct tag, so none of the seven entries collapse in
	  // the set. updateBLEDeviceList splits them at the first comma.
	  Set<String> deviceset=new HashSet();
		deviceset.add("$@!N$@!"+","+BLEDevice.getdevicename());
		deviceset.add("$@!ET$@!"+","+BLEDevice.getendtime());
		deviceset.add("$@!ST$@!"+","+BLEDevice.getstarttime());
		deviceset.add("$@!U$@!"+","+BLEDevice.getstatus());
		deviceset.add("$@!T$@!"+","+BLEDevice.getdeviceType());
		deviceset.add("$@!M$@!"+","+BLEDevice.getdeviceMac());
		deviceset.add("$@!P$@!"+","+BLEDevice.getuserpermisson());//权限信息
		LogDG.e(TAG, "sharedPrefs device id:"+BLEDevice.getdeviceId());			
		// putStringSet replaces any set already stored under the same id; commit writes
		// synchronously.
		editor1.putStringSet(BLEDevice.getdeviceId(), deviceset);
		editor1.commit();	  	
  }
  
  /**
   * Updates a known device in memory and in preferences, or appends it when its id is new. Type
   * and MAC are persisted from the stored copy and are not changed by the update.
   */
  public static void updateUserBLEDevice(Context context, JYBLEDevice BLEDevice){
	  Set<String> deviceset=new HashSet();
	  if(bledevicetempsharePerfs==null)
		  bledevicetempsharePerfs=context.getSharedPreferences("kobsdkcommeshareperfsbledevicetemp", Context.MODE_PRIVATE);	
	  if(userBLEDeviceList==null)userBLEDeviceList=new ArrayList<JYBLEDevice>();
	  if(arondBLEDeviceList==null)arondBLEDeviceList=new ArrayList<JYBLEDevice>();
	  // Only the first matching user entry is updated, because the method returns after it.
	  for (JYBLEDevice userdevice : userBLEDeviceList) {
		  if(userdevice.getdeviceId().equals(BLEDevice.getdeviceId())){
			  // Nearby entries with the same id get the same name, time, status and permission
			  // values, so the visible list matches the store without waiting for a scan.
			  for (JYBLEDevice udevice : arondBLEDeviceList) {
				  if(udevice.getdeviceId().equals(BLEDevice.getdeviceId())){
					  udevice.setdevicename(BLEDevice.getdevicename());
					  udevice.setstarttime(BLEDevice.getstarttime());
					  udevice.setendtime(BLEDevice.getendtime());
					  udevice.setstatus(BLEDevice.getstatus());
					  udevice.setuserpermisson(BLEDevice.getuserpermisson());
				  }					  
			  }							 
			  // The stored object is changed in place and the argument is not kept, so references
			  // to the old object stay valid.
			  userdevice.setdevicename(BLEDevice.getdevicename());
			  userdevice.setstarttime(BLEDevice.getstarttime());
			  userdevice.setendtime(BLEDevice.getendtime());
			  userdevice.setstatus(BLEDevice.getstatus());
			  userdevice.setuserpermisson(BLEDevice.getuserpermisson());
			  // The set is rebuilt from the updated object, so it keeps the stored type and MAC
			  // alongside the new fields.
			  SharedPreferences.Editor editor2 = bledevicetempsharePerfs.edit();
			  deviceset.add("$@!N$@!"+","+userdevice.getdevicename());
			  deviceset.add("$@!ET$@!"+","+userdevice.getendtime());
			  deviceset.add("$@!ST$@!"+","+userdevice.getstarttime());
			  deviceset.add("$@!U$@!"+","+userdevice.getstatus());
			  deviceset.add("$@!T$@!"+","+userdevice.getdeviceType());
			  deviceset.add("$@!M$@!"+","+userdevice.getdeviceMac());
			  deviceset.add("$@!P$@!"+","+userdevice.getuserpermisson());//权限信息
			  LogDG.e(TAG, "sharedPrefs device id:"+userdevice.getdeviceId());			
			  editor2.putStringSet(userdevice.getdeviceId(), deviceset);
			  editor2.commit();				  				  
			  LogDG.d(TAG, "already update device info："+BLEDevice.getdeviceId()+"---> device name"+BLEDevice.getdevicename());
			  // Returning here keeps an id already present from also reaching the append below and
			  // being added twice.
			  return;
		  }
	 }
	  
	  // The argument object itself is added, so later changes made through the caller's reference
	  // show up in the list.
	  userBLEDeviceList.add(BLEDevice);
	  setDeviceInfotosharedPrefs(BLEDevice);  
  }
  // search current BLE id in userBLEDeviceList if or not
  private JYBLEDevice getDeviceinfo(String deviceId){
    // Linear search by exact id that returns the first match, or null when the list is missing or
    // has no such id.
    if(userBLEDeviceList!=null){
	  for (JYBLEDevice userdevice : userBLEDeviceList) {
		  if(deviceId.equals(userdevice.getdeviceId())){
			  return userdevice;
		  }
	  }
    }
   return null;  
  }
  //update user ble device list,and user can auto detect device in range
  private void updateBLEDeviceList(){
	  // Loads stored devices only when the in-memory list is empty, so devices supplied by
	  // onLoadwDeviceList or added at runtime are not duplicated.
	  if(bledevicetempsharePerfs==null)
		  bledevicetempsharePerfs=this.getSharedPreferences("kobsdkcommeshareperfsbledevicetemp", Context.MODE_PRIVATE);
	  if(userBLEDeviceList==null)userBLEDeviceList=new ArrayList<JYBLEDevice>();
	  // With a non-empty list, nothing is read from preferences at all.
	  if(userBLEDeviceList.size()==0){
		  LogDG.d(TAG, "update user ble device list");
			//set BT device list by preference data
			  Map<String, ?> BLEDevicesharePerfsList=bledevicetempsharePerfs.getAll();
			  // Each preference key is a device id and each value the tagged set written by
			  // setDeviceInfotosharedPrefs.
			  for (String key : BLEDevicesharePerfsList.keySet()) {
				  LogDG.i(TAG, ""+key);
				  // A key holding something other than a string set would make getStringSet fail,
				  // so this file must only contain what the device helpers write.
				  Set<String> devicePrefs = bledevicetempsharePerfs.getStringSet(key, null);
				  String[] data = devicePrefs.toArray(new String[devicePrefs.size()]);
				  JYBLEDevice userBLEDevice=new JYBLEDevice();
				  for (int i = 0; i < data.length; i++) {
					  LogDG.i(TAG, ""+data[i]);
					  // The split limit of 2 keeps any commas inside a value; for example
					  // "tag,a,b" gives the value "a,b".
					  String[] sqtdata = data[i].split(",",2);
					  // Entries without a comma are skipped, and unknown tags are ignored.
					  if(sqtdata.length==2){	
						  if(sqtdata[0].equals("$@!M$@!"))
						  userBLEDevice.setdeviceMac(sqtdata[1]);
						  else if(sqtdata[0].equals("$@!N$@!")){
							  LogDG.e(TAG,"DEVICE NAME"+sqtdata[1]);
						  userBLEDevice.setdevicename(sqtdata[1]);
						  }
						  else if(sqtdata[0].equals("$@!ET$@!"))
						  userBLEDevice.setendtime(sqtdata[1]);
						  else if(sqtdata[0].equals("$@!ST$@!"))
						  userBLEDevice.setstarttime(sqtdata[1]);
						  else if(sqtdata[0].equals("$@!U$@!"))
						  userBLEDevice.setstatus(sqtdata[1]);
						  else if(sqtdata[0].equals("$@!T$@!"))
						  userBLEDevice.setdeviceType(sqtdata[1]);//设备类型
						  else if(sqtdata[0].equals("$@!P$@!"))//权限信息
						  userBLEDevice.setuserpermisson(sqtdata[1]);
						  // The id comes from the key and is set again for each valid entry,
						  // always to the same value.
						  userBLEDevice.setdeviceId(key);
					  }																			
				 }	
				// A device is added even if none of its entries could be parsed; it then has only
				// default fields.
				userBLEDeviceList.add(userBLEDevice);
		   }
	  }  
  }
  
  /**
   * Replaces the user list with the caller's list object, which is then shared with the caller.
   * The old list is emptied first, so any other holder of it sees it empty.
   */
  public void onLoadwDeviceList(List<JYBLEDevice> list) {
	  if(userBLEDeviceList!=null)
		  userBLEDeviceList.clear() ;
	  else
		  userBLEDeviceList=new ArrayList<JYBLEDevice>();
	  userBLEDeviceList = list;
  }
  
  //update around device table
  private void Period_cleararoundBLEDevice(){
	  // Ages the nearby list once per scan cycle: entries at count 0 are removed, the rest count
	  // down. A device at the cap of 2 that stops being seen survives two passes (2 to 1, 1 to 0)
	  // and is dropped on the third.
	  if(arondBLEDeviceList==null)
		  arondBLEDeviceList=new ArrayList<JYBLEDevice>();
	  else{
		  // Uses the iterator's remove, so entries can be deleted while the loop runs.
		  Iterator<JYBLEDevice> iterator=arondBLEDeviceList.iterator();
		  while (iterator.hasNext()) {
				  JYBLEDevice device=iterator.next();
				  if(device.getSearchcnt()==0){
					  iterator.remove();
				  }else{
					  device.setSearchcnt(device.getSearchcnt()-1);
				  }
		 }
	  
	  	}  	  	  
  }
  
// add new devices in arondBLEDeviceList  
public static void addnewaroundBLEDevice(JYBLEDevice BLEDevice){
	  // Adds a scanned device to the nearby list without checking the user list, unlike
	  // setaroundBLEDevice.
	  if(arondBLEDeviceList==null)arondBLEDeviceList=new ArrayList<JYBLEDevice>();
	  for (JYBLEDevice deivce: arondBLEDeviceList) {
		 if(deivce.getdeviceId().equals(BLEDevice.getdeviceId())){
			 // A device already present has its count raised by one, capped at 2, which caps how
			 // long it outlives missed scans.
			 if(deivce.getSearchcnt()<2){
				 deivce.setSearchcnt(deivce.getSearchcnt()+1);
			 }
			 return;
		 }		  
	  }
  
	// The argument object itself is stored; the setters only copy its own values back into it. New
	// entries start at count 1 and marked online.
	JYBLEDevice aroundDeivce=BLEDevice;
	aroundDeivce.setdevicename(BLEDevice.getdevicename());
	aroundDeivce.setdeviceMac(BLEDevice.getdeviceMac());
	aroundDeivce.setdeviceId(BLEDevice.getdeviceId());
	aroundDeivce.setSearchcnt(1);
	aroundDeivce.setonLine(true);
	arondBLEDeviceList.add(aroundDeivce);
	LogDG.e(TAG,"arondBLEDeviceList"+aroundDeivce.getdeviceId()+aroundDeivce.getdevicename());		  
}

  //add new ddevice in userBLEDeviceList in scan device
  private static void setaroundBLEDevice(JYBLEDevice BLEDevice){
	  // Results are dropped while the screen is off, so the nearby list does not grow during
	  // screen-off scans.
	  if(screenIson){
		  if(arondBLEDeviceList==null)arondBLEDeviceList=new ArrayList<JYBLEDevice>();
		  // userBLEDeviceList must be non-null here. It is created by updateBLEDeviceList during
		  // startup and by the static device helpers.
		  for (JYBLEDevice userDevice: userBLEDeviceList) {
				 if(userDevice.getdeviceId().equals(BLEDevice.getdeviceId())){
					// judge if or not the min period search time exist             
				  for (JYBLEDevice deivce: arondBLEDeviceList) {
					 // A device already in the nearby list only has its count bumped, capped at 2.
					 if(deivce.getdeviceId().equals(BLEDevice.getdeviceId())){
						 if(deivce.getSearchcnt()<2){
							 deivce.setSearchcnt(deivce.getSearchcnt()+1);
						 }
						 return;
					 }		  
				  }
					
					// The stored user device object goes into the nearby list, so its user-list
					// fields and nearby fields are one object. Its count is not reset and keeps
					// whatever value it had.
					JYBLEDevice aroundDeivce=userDevice;
					aroundDeivce.setdevicename(userDevice.getdevicename());
					// The MAC is taken from the scan result, so the shared object gets the address
					// just seen.
					aroundDeivce.setdeviceMac(BLEDevice.getdeviceMac());
					aroundDeivce.setdeviceId(userDevice.getdeviceId());
					arondBLEDeviceList.add(aroundDeivce);
					LogDG.e(TAG,"arondBLEDeviceList"+aroundDeivce.getdeviceId()+aroundDeivce.getdevicename());	
					return;
				 }		  
		  }
   }	
 }
  
  /**
   * Starts one scan of 6000 ms. mScanning becomes true only if the start call reports success, and
   * each callback's onScanTimeout sets it false again, which lets the timer start the next scan.
   */
  public static void startPeriodScanBLEDevice(){
	  boolean Scanresult=false;
		// API 21 and up use the PeriodScanCallback subclass; older versions use the legacy
		// callback. stopScanBLEDevice makes the same choice so it stops whichever one was started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {	
			// A new callback replaces the static field on every start, so stopScanBLEDevice can
			// only stop the most recent scan.
			BLEDeviceScanCallback=new PeriodScanCallback(6*1000) {
				@Override
				public void onScanResult(int callbackType, ScanResult result) { //if api>21
					JYBLEDevice bleDevice = BLEDeviceEpd.BLEDeviceBroadcastUnpack(result.getDevice().getAddress(),result.getRssi(), result.getScanRecord().getBytes(), KBBLECoreService.SCREENOFF_WAITTIME);		
					if(bleDevice!=null)
					KBBLECoreService.setaroundBLEDevice(bleDevice);
				}
				
				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) { // if api>18
					JYBLEDevice bleDevice = BLEDeviceEpd.BLEDeviceBroadcastUnpack(device.getAddress(),rssi, scanRecord, KBBLECoreService.SCREENOFF_WAITTIME);		
					if(bleDevice!=null)
					KBBLECoreService.setaroundBLEDevice(bleDevice);
				}
				@Override
				public void onScanTimeout() {
					// Ending the scan lets the 500 ms timer begin counting idle ticks toward the
					// next scan.
					mScanning = false;
				}				
			};
			// Needs btInstants, which is created in onCreate or onStartCommand.
			Scanresult=btInstants.startLeScan(BLEDeviceScanCallback); //if api>18
		}
		else{
			// Pre-Lollipop path: only legacy onLeScan results arrive, and they are filtered the
			// same way.
			oldBLEDeviceScanCallback=new OldBLEPeriodScanCallback(6*1000){
				@Override
				public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) { // if api>18
					JYBLEDevice bleDevice = BLEDeviceEpd.BLEDeviceBroadcastUnpack(device.getAddress(),rssi, scanRecord, KBBLECoreService.SCREENOFF_WAITTIME);	
					if(bleDevice!=null)
					KBBLECoreService.setaroundBLEDevice(bleDevice);
				}

				@Override
				public void onScanTimeout() {
					mScanning = false;
				}				
			};
			Scanresult=btInstants.startLeScan(oldBLEDeviceScanCallback);
		}
			// A failed start leaves mScanning unchanged.
			if(Scanresult)
			mScanning = true;
  }

  /**
   * Clears every stored record and empties both in-memory lists.
   */
  public static void removeAllBLEDevice(Context context){
	  if(bledevicetempsharePerfs==null)
		  bledevicetempsharePerfs=context.getSharedPreferences("kobsdkcommeshareperfsbledevicetemp", Context.MODE_PRIVATE);
	  // commit runs synchronously, so the store is empty before the lists are cleared.
	  bledevicetempsharePerfs.edit().clear().commit();
	  if(userBLEDeviceList!=null)
	   userBLEDeviceList.clear();
	  if(arondBLEDeviceList!=null)
	  arondBLEDeviceList.clear();
  }
  
  /**
   * Cancels the timer and its task and stops the active scan. Setting ScanTimer to null is what
   * lets startScanBLEDevice create a new timer later.
   */
  private void closeScanBLEDevice(){
	if (ScanTaskTimer != null) {
		ScanTaskTimer.cancel();
	}
	if (ScanTimer != null) {
		ScanTimer.cancel();
	}
	KBBLECoreService.stopScanBLEDevice();
	ScanTimer=null;
  }
  			
// start BT device scan engine
private void startScanBLEDevice() {
	// ScanTimer doubles as the running flag: a second call while a timer exists only logs.
	if (ScanTimer == null) {
		//do next scan
		KBBLECoreService.startPeriodScanBLEDevice();
		// Forced true even if the first start failed, so the timer waits for onScanTimeout before
		// counting idle ticks.
		KBBLECoreService.mScanning = true;
		// java.util.Timer runs the task on its own background thread, so the static lists and
		// flags are also touched from that thread.
		ScanTimer = new Timer();
		// Every 500 ms: start another scan once idle long enough, and count the time the screen
		// has been off until the wait runs out.
		ScanTaskTimer = new TimerTask() {
			@Override
			public void run() {
				if (KBBLECoreService.isEnableScan && !screen_off_outtime) {
					// Idle ticks are only counted while no scan is running.
					if (!mScanning) {
						// The counter must pass 16: it rises 0 to 17 over 17 idle ticks, and the
						// 18th tick restarts scanning after first aging the nearby list.
						if(BLESEARCH_CNT>BLESEACH_PEROID){
							BLESEARCH_CNT = 0;
							Period_cleararoundBLEDevice();
							KBBLECoreService.startPeriodScanBLEDevice();
							}else{
								BLESEARCH_CNT++;	
							}						
					}
					// judge phone screen on or off time
					if (!screenIson && !screen_off_outtime) {
						// The counter must pass 30, which takes 32 ticks (about 16 seconds) after
						// onScreenOff reset it.
						if (SCREENOFF_TIME_CNT > SCREENOFF_WAITTIME) {// jugde if or not timeout
							SCREENOFF_TIME_CNT = 0;
							screen_off_outtime = true;
							LogDG.d(TAG,"关闭手机屏幕超时...........");
							// The nearby list is cleared and scanning stopped only if the list
							// exists.
							if(arondBLEDeviceList!=null){
								arondBLEDeviceList.clear();

								KBBLECoreService.stopScanBLEDevice();
							}
							// Lets a later RestartScanBLEDevice call begin scanning again even
							// though screen_off_outtime still blocks the timer.
							is_allow_restart=true;
						} else {
							SCREENOFF_TIME_CNT++;
						}
					}
				}
			}
		};
		// The first run is immediate (0 ms delay) and the task then repeats every 500 ms until
		// closeScanBLEDevice cancels it.
		ScanTimer.schedule(ScanTaskTimer, 0l, 500);
	} else {
		LogDG.d(TAG,"already start scan device....");
	}
}

  /**
   * Disabling isEnableScan first means the timer does not start a new scan after this stop.
   */
  private void SuspendScanBLEDevice(){
	  isEnableScan=false;	 
	  stopScanBLEDevice(); 
  }
  
/**
 * The user list is cleared only when the nearby list exists and is assumed to be non-null at that
 * point.
 */
public static void cleardeviceList(){
	if(arondBLEDeviceList!=null){
		arondBLEDeviceList.clear();
		userBLEDeviceList.clear();
	}		
}
  /**
   * Starts a scan directly and resets the idle counter, so the timer does not start a second scan
   * right away.
   */
  private void exitSuspendScanBLEDevice(){
	  startPeriodScanBLEDevice();
	  isEnableScan=true;
	  BLESEARCH_CNT=0;
  }
  
  /**
   * Resets the idle counter, so after a stop the timer waits the full idle period before scanning
   * again.
   */
  public static void stopScanBLEDevice(){
	  BLESEARCH_CNT=0;
	  // Stays true when no callback or no btInstants exists, which keeps the timer from starting
	  // scans in that state; it becomes false only after a real stop.
	  mScanning = true;
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		  // The same API check as startPeriodScanBLEDevice picks the callback that was actually
		  // used.
		  if (BLEDeviceScanCallback != null&&btInstants != null){			  
			  btInstants.stopScan(BLEDeviceScanCallback);
			  mScanning = false;
		  }
	  }else
	  {
		  if (oldBLEDeviceScanCallback != null&&btInstants != null){			  
			  btInstants.stopScan(oldBLEDeviceScanCallback);
			  mScanning = false;
		  }	
	  }
  }

/**
 * Does anything only once after each screen-off timeout, and only when the nearby list exists.
 */
private void RestartScanBLEDevice(){
	if(is_allow_restart){
		is_allow_restart=false;
		if(arondBLEDeviceList!=null){
	    	stopScanBLEDevice();
	    	startPeriodScanBLEDevice();
		}
	}
}
//返回找到的设备,及蓝牙是否开启
public static HashMap<String, Object> getaroundBLEDevice(){	
	// Returns the nearby list under "ADeviceList" and, under "onBT", a flag that is true only when
	// Bluetooth is off while the user has stored devices, so the caller can ask for Bluetooth to
	// be switched on.
	HashMap<String, Object> map=new HashMap<String, Object>();
		// With Bluetooth on, the live static list is returned, not a copy, so later scans change
		// what the caller holds.
		if(BTisEnable){
			if(arondBLEDeviceList!=null){
				map.put("ADeviceList", arondBLEDeviceList);				
				map.put("onBT", false);
			}else{
				arondBLEDeviceList=new ArrayList<JYBLEDevice>();
				map.put("ADeviceList", arondBLEDeviceList);
				map.put("onBT", false);
			}
		}else{
			// With Bluetooth off, a fresh empty list replaces the nearby list so no stale devices
			// are shown.
			if(userBLEDeviceList!=null&&userBLEDeviceList.size()>0){
				LogDG.e(TAG,"请求打开蓝牙设备............");
				arondBLEDeviceList=new ArrayList<JYBLEDevice>();
				map.put("ADeviceList", arondBLEDeviceList);
				// Bluetooth is off and the user has devices, so "onBT" is true.
				map.put("onBT", true);
			}else{
				if(arondBLEDeviceList!=null){
					if(arondBLEDeviceList.size()>0)
						arondBLEDeviceList.clear();
					map.put("ADeviceList", arondBLEDeviceList);
					map.put("onBT", false);
				}else{
					arondBLEDeviceList=new ArrayList<JYBLEDevice>();
					map.put("ADeviceList", arondBLEDeviceList);
					map.put("onBT", false);
				}				
			}			
		}
	// Both keys are always present, whichever branch ran.
	return map;
}	
  /**
   * The action string is this class's fully qualified name.
   */
  public static Intent getIntent(){
	  return new Intent(SERVICE_NAME);
}
/**
 * Ends any screen-off timeout and starts a scan at once, but only while Bluetooth is on; otherwise
 * the STATE_ON handler resets the same state later.
 */
@Override//open screen
public void onScreenOn() {
	LogDG.d(TAG, "手机屏幕已打开...........");
	if(BTisEnable){
		screen_off_outtime = false;
		SCREENOFF_TIME_CNT = 0;
		screenIson = true;
		startPeriodScanBLEDevice();
	}
}
/**
 * Only resets the counter and marks the screen off; the timer then counts toward the timeout, and
 * setaroundBLEDevice ignores results meanwhile.
 */
@Override//close screen
public void onScreenOff() {
	LogDG.d(TAG, "手机屏幕已关闭...........");
	// Resetting here means every new screen-off period waits the full time.
	SCREENOFF_TIME_CNT = 0;
	screenIson = false;
}

@Override
public void onUserPresent() {
}

/**
 * Sends a broadcast on the service filter action with the command id under "type" and the outcome
 * code under "result", for example START_IBEACON_RESULT with 0 on success.
 */
public void SendServiceBroadCaster(int cmId, int error_code) {
	Intent intent = new Intent();
	intent.setAction(BLEServiceConstants.SERVICE_BROADCAST_FILTER);
	// 动作名称(BroadcastReceiver根据动作名称接收指定的广播)
	intent.putExtra("type", cmId);
	// For START_IBEACON_RESULT the codes are 0 for started, 1 for no advertiser or API below 23,
	// and 2 for no adapter.
	intent.putExtra("result", error_code);
	sendBroadcast(intent);
}
/**
 * Tear-down goes scanning, then GATT server, then receivers and listeners, then sounds; clearing
 * is_run lets a new instance run startup again.
 */
@Override
public void onDestroy() {
	is_run=false;
	// Cancels the timer first so no tick runs against resources released below.
	closeScanBLEDevice();
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		stopGATTServer();
	}
	unregiserBluetoothBroadcastReciver();
	if(screenListener!=null)
	screenListener.unregisterListener();
	if(messageListener!=null)
	messageListener.unregisterListener();
	if(soundPool!=null)
	soundPool.release();
    LogDG.e(TAG,"停止了BLESERVICE............");
	super.onDestroy();	
}

/**
 * Called by the message listener; timer ticks stay idle until MexitSuspendScanBLEDevice.
 */
@Override
public void MSuspendScanBLEDevice() {
	SuspendScanBLEDevice();
}
@Override
public void MexitSuspendScanBLEDevice() {
	exitSuspendScanBLEDevice();
}

/**
 * Restarts advertising and the GATT server on request. The old advertisement is stopped first, so
 * only one stays active after startGATTServer.
 */
@Override
public void MstartIbeancon(String LOGINUSERID) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		// advcallback is the callback from the previous start; startGATTServer replaces it.
		if (bluetoothLeAdvertiser != null)
			bluetoothLeAdvertiser.stopAdvertising(advcallback);
		startGATTServer(LOGINUSERID);
	} else {
		// Below API 23 the caller still gets a broadcast, with result 1.
		SendServiceBroadCaster(BLEServiceConstants.START_IBEACON_RESULT, 1);
	}
}
/**
 * Below API 23 nothing was started, so nothing is stopped.
 */
@Override
public void MstopIbeancon() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		stopGATTServer();
	}
}

public static boolean isstartIbecon=false;
/**
 * Called by the message listener to resume scanning after a screen-off timeout.
 */
@Override
public void MRestartScanBLEDevice() {
	RestartScanBLEDevice();

}
/**
 * Stops the timer and the scan before stopSelf, so no tick runs while the service is being
 * destroyed; onDestroy later runs closeScanBLEDevice again.
 */
@Override
public void MStopService() {
	closeScanBLEDevice();
	stopSelf();
}

}
