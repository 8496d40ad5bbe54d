/*
 * Holds one Bluetooth device record (id, type, MAC, name, permission fields, signal strength,
 * online flag and search count) and turns bonding, lock, authentication and management requests
 * into calls on the shared JalnoRixSDK instance. Before most sends, the permission fields status,
 * userpermisson, starttime and endtime go through JYYLSDKTools.judgeIsInvalid. The code it returns
 * decides whether and how a command is written, and that code is handed back to the caller. As a
 * Parcelable, the record must be written and read in one fixed field order to survive being passed
 * between components.
 */
package com.jalnorix.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnorix.sdk.JYYLSDKTools;
import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.config.SDKConstants;

public class JYBLEDevice implements Parcelable {
    private static final String TAG = "JYBLEDevice";
    // 设备Id
    private String deviceId;

    //设备类型
    private String deviceType;


    //设备蓝牙Mac地址
    private String deviceMac;

    //设备名称
    private String devicename;

    //状态
    private String status;

    private String userpermisson;
    private String starttime;
    private String endtime;
    private int rssi;

    //网络类型
    private String nettype;

    // 是否在线
    private boolean onLine;
    //搜索到该设备的次数
    private int search_cnt = 0;

    public JYBLEDevice(){

    }

    //信号强度
    public void setRssi(int rssi){
        this.rssi = rssi;
    }

    public int getRssi(){
        return  rssi;
    }
    
    //mac地址
    public void setdeviceMac(String deviceMac){
    	this.deviceMac = deviceMac;
    }
    
    public String getdeviceMac(){
    	return deviceMac;
    }
    
    // 权限开始时间
    public void setstarttime(String starttime){
    	this.starttime = starttime;
    }

    public String getstarttime(){
    	return starttime;
    }
    
    //权限结束时间
    public void setendtime(String endtime){
    	this.endtime = endtime;
    }

    public String getendtime(){
    	return endtime;
    }
    
    // 权限状态
    public void setstatus(String status){
        this.status = status;
    }

    public String getstatus(){
        return status;
    }

    //设备名称
    public void setdevicename(String devicename){
        this.devicename = devicename;
    }

    public String getdevicename(){
        return devicename;
    }

    //设备ID
    public  void setdeviceId(String deviceId){
        this.deviceId = deviceId;
    }

    public String getdeviceId(){
        return deviceId;
    }

    //设备类型
    public void setdeviceType(String deviceType){
        this.deviceType = deviceType;
    }

    public String getdeviceType(){
        return deviceType;
    }

    //用户权限
    public void setuserpermisson(String permisson){
        this.userpermisson = permisson;
    }

    public String getuserpermisson(){
        return userpermisson;
    }

    public void setonLine(boolean onLine){
    	this.onLine = onLine;
    }
    
    public boolean getonLine(){
    	return onLine;
    }
    
    public int getSearchcnt(){
    	return search_cnt;
    }
    
    public void setSearchcnt(int cnt){
    	search_cnt = cnt;
    }

    //网络类型
    public void setnettype(String type){
    	this.nettype = type;
    }
    
    public String getnettype(){
    	return nettype;
    }


    //绑定蓝牙设备
    public void bondBLEDevice()
    {
		// Passes this whole object rather than just its id and MAC, so the SDK sees every field as
		// it is currently set.
		JalnoRixSDK.sharedInstance().BLEDeviceBond(this);
    }

    /**
     * Returns 0 after a normal send, 4 with nothing sent when a deviceType "2" device has no
     * usable starttime, and otherwise the code from judgeIsInvalid. Only codes 0 and 3 lead to a
     * send on that path.
     */
    public int controlOpenLock()
    {
    	int DeviceStatus = 0;
    	// Type "2" devices skip judgeIsInvalid entirely, and starttime is passed as the command's
    	// third argument instead of being checked as a time window. For example, a starttime of
    	// null, "" or "未绑定账号" gives 4 and writes nothing.
    	if(deviceType.equals("2"))
    	{
    		if(starttime == null)
    		{
    			DeviceStatus = 4;
    		}else if(starttime.isEmpty()){
    			DeviceStatus = 4;
    		}else if(starttime.equals("未绑定账号")){
    			DeviceStatus = 4;
    		}else{
    		// The SDK call's result is not examined, so DeviceStatus stays 0 after this send.
    		JalnoRixSDK.sharedInstance().writeBLEDeivceReaderOpenLockCmd(deviceId, deviceMac, starttime);
    		}
    	}else{
            // Code 0 sends with the flag false and code 3 with the flag true. Any other code, for
            // example 1, is returned with nothing written.
            DeviceStatus = JYYLSDKTools.judgeIsInvalid(status,userpermisson,starttime,endtime);
            if(DeviceStatus == 0)
            {            	
                JalnoRixSDK.sharedInstance().writeBLEDeivceOpenLockCmd(false,deviceId,deviceMac);
            }else if(DeviceStatus == 3){
                JalnoRixSDK.sharedInstance().writeBLEDeivceOpenLockCmd(true,deviceId,deviceMac);
            }
    	}
        return DeviceStatus;
    }
    
    //认证连接设备
    public int AuthenticationLinkDevice(String strpassword){
        // Unlike controlOpenLock, codes 0 and 3 lead to the same call, with the password passed
        // through unchanged. Other codes return without any call, and there is no separate
        // deviceType "2" branch here.
        int DeviceStatus = JYYLSDKTools.judgeIsInvalid(status,userpermisson,starttime,endtime);
		if(DeviceStatus == 0 || DeviceStatus == 3)
		{
	        JalnoRixSDK.sharedInstance().AuthenticationLinkDevice(deviceId, deviceMac, strpassword);
		}
		return DeviceStatus;
    }


    //按操作类型发送对应的命令编号
    public void AccessControllerAppliction_Managment(SDKConstants.AccessControllerApplictionConstants controlType, String control_Msg) {
    	// Each branch maps one enum value to its SDKConstants command id and sends control_Msg
    	// unchanged. An enum value not listed here, or null, falls through every branch, sends
    	// nothing and gives the caller no signal.
    	if(controlType == SDKConstants.AccessControllerApplictionConstants.ADDUSERCARD){//添加卡
    		JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId,deviceMac,SDKConstants.ADD_CARD,control_Msg);
    	}else if(controlType == SDKConstants.AccessControllerApplictionConstants.DELETUSERCARD){//删除卡
    		JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId,deviceMac,SDKConstants.DELET_CARD,control_Msg);
    	}else if(controlType == SDKConstants.AccessControllerApplictionConstants.ADDUSERPASSWORD){//添加门禁密码
    		JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId,deviceMac,SDKConstants.ADD_PASSWORD,control_Msg);
    	}else if(controlType == SDKConstants.AccessControllerApplictionConstants.DELETUSERPASSWORD){//删除门禁密码
    		JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId,deviceMac,SDKConstants.DELET_PASSWORD,control_Msg);
    	}else if(controlType == SDKConstants.AccessControllerApplictionConstants.DELETUSERBYUSERNUMBER){
    		JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId,deviceMac,SDKConstants.DELET_BYUSERID,control_Msg);
    	}else if (controlType == SDKConstants.AccessControllerApplictionConstants.EXIT_ANY_MODE) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.EXIT_ANY_MODE, control_Msg);
		}else if (controlType == SDKConstants.AccessControllerApplictionConstants.GET_DEVICE_CONFIG) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.GET_DEVICE_CONFIG, control_Msg);
		}else if (controlType == SDKConstants.AccessControllerApplictionConstants.SET_DEVICE_CONFIG_DELAY) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.SET_DEVICE_CONFIG_DELAY, control_Msg);
		}else if (controlType == SDKConstants.AccessControllerApplictionConstants.SET_DEVICE_CONFIG_MG) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.SET_DEVICE_CONFIG_MG, control_Msg);
		}else if (controlType == SDKConstants.AccessControllerApplictionConstants.SET_DEVICE_CONFIG_CLEAR) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.SET_DEVICE_CONFIG_CLEAR, control_Msg);
		}else if (controlType == SDKConstants.AccessControllerApplictionConstants.TRANSMIT_COPY_DATA) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.TRANSMIT_COPY_DATA, control_Msg);
		}else if (controlType == SDKConstants.AccessControllerApplictionConstants.COPY_DATA) {
			JalnoRixSDK.sharedInstance().ControlSendCmd(deviceId, deviceMac, SDKConstants.COPY_DATA, control_Msg);
		}
    }
	
    public int setInduction(String devicenumber){
        // Stricter than controlOpenLock: only code 0 sends, so a code 3 is returned without any
        // call.
        int DeviceStatus = JYYLSDKTools.judgeIsInvalid(status,userpermisson,starttime,endtime);
        if(DeviceStatus == 0)
        {
        	JalnoRixSDK.sharedInstance().setInduction(deviceId, deviceMac, devicenumber);
        }
        return DeviceStatus;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method without the other shifts every later value.
     */
    public static final Parcelable.Creator<JYBLEDevice> CREATOR = new Parcelable.Creator<JYBLEDevice>() {  
        
        @Override  
        public JYBLEDevice createFromParcel(Parcel in) { 
        	JYBLEDevice mJYBLEDevice = new JYBLEDevice();
        	
        	mJYBLEDevice.setdeviceId(in.readString());
        	mJYBLEDevice.setdeviceType(in.readString());
        	mJYBLEDevice.setdeviceMac(in.readString());
        	mJYBLEDevice.setdevicename(in.readString());
        	mJYBLEDevice.setstatus(in.readString());
        	mJYBLEDevice.setuserpermisson(in.readString());
        	mJYBLEDevice.setstarttime(in.readString());
        	mJYBLEDevice.setendtime(in.readString());
        	mJYBLEDevice.setnettype(in.readString());
        	mJYBLEDevice.setRssi(in.readInt());

            // onLine travels as a one-element boolean array, so the array size here must match the
            // single element written.
            boolean[] onLineFlag = new boolean[1];
            in.readBooleanArray(onLineFlag);
            mJYBLEDevice.setonLine(onLineFlag[0]);
            
            return mJYBLEDevice;
        }  
        
        @Override  
        public JYBLEDevice[] newArray(int size) {
        	return new JYBLEDevice[size];
        }  
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override  
    public void writeToParcel(Parcel dest, int flags) {
    	// search_cnt is not written, so a device rebuilt from the parcel starts with a count of 0.
    	dest.writeString(deviceId);
    	dest.writeString(deviceType);
    	dest.writeString(deviceMac);
    	dest.writeString(devicename);
    	dest.writeString(status);
    	dest.writeString(userpermisson);
    	dest.writeString(starttime);
    	dest.writeString(endtime);
    	dest.writeString(nettype);
    	dest.writeInt(rssi);
    	boolean[] onLineFlag = new boolean[]{onLine};
        dest.writeBooleanArray(onLineFlag);
    }
}
