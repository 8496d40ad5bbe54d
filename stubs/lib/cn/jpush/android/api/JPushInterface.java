package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push SDK, which is not served: it takes the calls the app makes and
 * only logs them. No push message ever arrives.
 */
public class JPushInterface {
	private static final String TAG = "JPushStandIn";

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void setAlias(Context context, int sequence, String alias) {
		Log.i(TAG, "setAlias " + sequence + " " + alias);
	}

	public static void resumePush(Context context) {
		Log.i(TAG, "resumePush");
	}
}
