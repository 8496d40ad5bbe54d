/*
 * Wraps one private SharedPreferences file that stores login state, user id, access token, a
 * distance value, an induction flag and a Wi-Fi name. The preferences handle is static, so all
 * instances share it and each new construction replaces it with one from the newest Context.
 * Getters fall back to defaults (null, false or 60) when no handle exists. The user id and access
 * token are returned only while the userlogined flag is true.
 */
package com.jalnorix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class JYYLSDKDevelop {

	/**
	 * Null until the first constructor runs. Until then the getters return defaults and the
	 * null-guarded setters write nothing.
	 */
	private static SharedPreferences sharedPrefs;

    public JYYLSDKDevelop(Context context) {
        sharedPrefs = context.getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE);
    }

    // 得到用户id
    public String getuserId() {
        String userId = null;
        if (sharedPrefs != null && sharedPrefs.getBoolean("userlogined", false)) {
            userId = sharedPrefs.getString("userId", null);
        }
        return userId;
    }
    
    // 获取距离控制值
    public int getDistanceValue(){
    	// 60 is returned both when no handle exists and when no value has been saved.
    	int vlaue = 60;
        if (sharedPrefs != null) {
        	vlaue = sharedPrefs.getInt("distancevlaue", 60);
        }
    	return vlaue;
    }
    
    public void setDistanceValue(int value){
    	SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("distancevlaue", value);
        // commit() writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    // 得到访问令牌
    public String getaccessToken(String userId) {
        String accessToken = null;
        if (sharedPrefs != null && sharedPrefs.getBoolean("userlogined", false)) {
        	accessToken = sharedPrefs.getString("login_accessToken", null);
        }
        return accessToken;
    }

    // 是否登录
    public boolean isLogined() {
        Boolean logined = false;
        if (sharedPrefs != null && sharedPrefs.getBoolean("userlogined", false)) {
            logined = sharedPrefs.getBoolean("userlogined", false);
        }
        return logined;
    }
    
    /**
     * Blanks the stored strings and clears userlogined. Because getuserId and getaccessToken check
     * that flag first, both return null afterwards rather than the empty strings.
     */
    public void setdisLogin(){
        if (sharedPrefs != null) {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("userId", "");
			editor.putString("appid", "");
			editor.putString("appsecrite", "");
			editor.putString("login_accessToken", "");
			editor.putBoolean("userlogined", false);
            editor.commit();
        }
    }

    public void setInductionState(boolean state){
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("Induction", state);
            editor.commit();
        }
    }

    public boolean getInductionState(){
        Boolean induction = false;
        if (sharedPrefs != null && sharedPrefs.getBoolean("Induction", false)) {
            induction = sharedPrefs.getBoolean("Induction", false);
        }
        return induction;
    }

    public void setStartWifi(String wifiname){
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("startwifiname", wifiname);
            editor.commit();
        }
    }

    public String getStartWifi(){
        String startwifi = null;
        if (sharedPrefs != null) {
            startwifi = sharedPrefs.getString("startwifiname", null);
        }
        return startwifi;
    }
}
