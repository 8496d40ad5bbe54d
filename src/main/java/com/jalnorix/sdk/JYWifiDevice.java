/*
 * Holds one Wi-Fi device record (id, type, LAN IP, name, permission fields, network type and a LAN
 * flag) and forwards raw writes and lock commands to the shared JalnoRixSDK instance. The islan
 * field is read at send time, so its current value is what the SDK receives on every call.
 * controlOpenLock first checks permissions through JYYLSDKTools.judgeIsInvalid, as the Bluetooth
 * device class does. Parcelable support writes and reads nine strings plus the LAN flag in a fixed
 * order.
 */
package com.jalnorix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnorix.sdk.config.LogDG;

public class JYWifiDevice implements Parcelable {
    // 设备Id
    private String deviceId;
    //设备类型
    private String deviceType;
    //设备局域网IP地址
    private String deviceIp;
    //设备名称
    private String devicename;
    //状态
    private String status;
    private String userpermisson;
    private String starttime;
    private String endtime;
    //网络类型
    private String nettype;

    // 是否局域网
    private boolean islan;

    public JYWifiDevice(){

    }


    public void setDeviceId(String deviceId){
        this.deviceId  = deviceId;
    }

    public String getDeviceId(){
        return deviceId;
    }

    public void setDeviceType(String type){
        this.deviceType = type;
    }

    public String getDeviceType(){
        return deviceType;
    }

    public void setDeviceIp(String ip){
        this.deviceIp = ip;
    }

    public String getDeviceIp(){
        return deviceIp;
    }

    public void setDevicename(String name){
        this.devicename = name;
    }

    public String getDevicename(){
        return devicename;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    public void setUserpermisson(String permisson){
        this.userpermisson = permisson;
    }
    public String getUserpermisson(){
        return userpermisson;
    }

    public void setStarttime(String time){
        this.starttime = time;
    }

    public String getStarttime(){
        return starttime;
    }

    public void setEndtime(String time){
        this.endtime = time;
    }

    public String getEndtime(){
        return endtime;
    }

    public void setLan(boolean lan){
        this.islan = lan;
    }

    public boolean getLan(){
        return islan;
    }


    public void setnettype(String type){
        this.nettype = type;
    }

    public String getnettype(){
        return nettype;
    }
    //两个参数 命令，是否长连接
    public void write(String command,boolean isLongconect){
        // command and isLongconect pass straight through, while deviceId and islan come from this
        // object's current fields. Unlike controlOpenLock, no permission check happens here.
        JalnoRixSDK.sharedInstance().wifiwrite(deviceId,command,isLongconect,islan);
    }

    public int controlOpenLock(){
        // Unlike the Bluetooth version, the SDK's return value replaces the code for judge codes 0
        // and 3, so the result is whatever writeOpenLockCmd reports. For example, judge code 3
        // sends with the flag true and returns the SDK's code, while judge code 1 returns 1 with
        // nothing sent.
        int DeviceStatus = JYYLSDKTools.judgeIsInvalid(status,userpermisson,starttime,endtime);
        if(DeviceStatus == 0)
        {
            LogDG.d("controlOpenLock", "开始控制");
            DeviceStatus = JalnoRixSDK.sharedInstance().writeOpenLockCmd(deviceId,islan,false);
        }else if(DeviceStatus == 3){
            DeviceStatus = JalnoRixSDK.sharedInstance().writeOpenLockCmd(deviceId,islan,true);
        }
        return DeviceStatus;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Unlike the Bluetooth device, there is
     * no rssi or online flag in this layout.
     */
    public static final Parcelable.Creator<JYWifiDevice> CREATOR = new Parcelable.Creator<JYWifiDevice>() {

        @Override
        public JYWifiDevice createFromParcel(Parcel in) {
            JYWifiDevice mJYWifiDevice = new JYWifiDevice();

            mJYWifiDevice.setDeviceId(in.readString());
            mJYWifiDevice.setDeviceType(in.readString());
            mJYWifiDevice.setDeviceIp(in.readString());
            mJYWifiDevice.setDevicename(in.readString());
            mJYWifiDevice.setStatus(in.readString());
            mJYWifiDevice.setUserpermisson(in.readString());
            mJYWifiDevice.setStarttime(in.readString());
            mJYWifiDevice.setEndtime(in.readString());
            mJYWifiDevice.setnettype(in.readString());

            // islan is carried as a one-element boolean array, matching the array written in
            // writeToParcel.
            boolean[] lanFlag = new boolean[1];
            in.readBooleanArray(lanFlag);
            mJYWifiDevice.setLan(lanFlag[0]);

            return mJYWifiDevice;
        }

        @Override
        public JYWifiDevice[] newArray(int size) {
            return new JYWifiDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(deviceId);
        parcel.writeString(deviceType);
        parcel.writeString(deviceIp);
        parcel.writeString(devicename);
        parcel.writeString(status);
        parcel.writeString(userpermisson);
        parcel.writeString(starttime);
        parcel.writeString(endtime);
        parcel.writeString(nettype);
        boolean[] lanFlag = new boolean[]{islan};
        parcel.writeBooleanArray(lanFlag);
    }
}
