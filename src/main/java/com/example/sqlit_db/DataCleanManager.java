package com.example.sqlit_db;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Wipes what the app stored on the phone.
 */
public class DataCleanManager {

	/** 清除内部缓存 /data/data/<package>/cache */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/** 清除所有数据库 /data/data/<package>/databases */
	public static void cleanDatabases(Context context) {
		for (String name : context.databaseList()) {
			context.deleteDatabase(name);
		}
	}

	/**
	 * 清除一个SharedPreference文件. The file goes, the loaded instance stays the live one: the SDK's
	 * services keep static references to it.
	 */
	public static void cleanSharedPreference(Context context, String name) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
		new File(context.getApplicationInfo().dataDir, "shared_prefs/" + name + ".xml").delete();
	}

	/** 清除外部缓存 /mnt/sdcard/android/data/<package>/cache */
	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File item : files) {
					if (item.isDirectory()) {
						deleteFilesByDirectory(item);
					}
					item.delete();
				}
			}
		}
	}
}
