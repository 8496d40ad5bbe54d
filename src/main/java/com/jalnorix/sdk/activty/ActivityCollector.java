/*
 * Keeps a static list of open activities that screens add themselves to and remove themselves
 * from. finishAll finishes each listed activity not already finishing, then empties the list.
 */
package com.jalnorix.sdk.activty;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open screens, so that a log-out can close them all.
 */
public class ActivityCollector {

	public static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAll() {
		// Loops over a copy, so the list can change during the loop without a
		// ConcurrentModificationException.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
