package com.kob.smartlock.config;

/**
 * How a screen is left: picks its transition in onPause.
 */
public class Constants {
	/** 返回上一界面 */
	public static final int BACK_MODE = 1;
	/** 进入下一界面 */
	public static final int FORWARD_MODE = 2;
}
