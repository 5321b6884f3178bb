/*
 * Defines the string keys for the app's settings and the fixed values that some of those settings
 * take; it adds no behaviour to BitSettingsManager.
 */
package com.bit.mobilewaiter.manager;

import bit.lib.manager.BitSettingsManager;

public class SettingsManager extends BitSettingsManager{
	public final static String PARAMETER_USER_ID = "user_id";
	public final static String PARAMETER_LANGUAGE = "language";
	public final static String PARAMETER_DEMO = "demo";
	public final static String PARAMETER_WAIT_PERIOD = "wait_period";
	/**
	 * The stored key is "lock_order_id", which is not the same text as the constant's name.
	 */
	public final static String PARAMETER_LOCKED_ORDER_ID = "lock_order_id";
	public final static String PARAMETER_MENU_MODE = "menu_mode";
	public final static String PARAMETER_EXTERNAL_DB = "external_db";
	public final static String PARAMETER_SLEEP_TIME = "sleep_time";

	/**
	 * Default for the wait_period setting; no unit is fixed here.
	 */
	public final static long PARAMETER_WAIT_PERIOD_DEFAULT = 5;
	/**
	 * The two menu_mode values; any other stored number matches neither.
	 */
	public final static long PARAMETER_MENU_MODE_TWO_LEVEL = 0;
	public final static long PARAMETER_MENU_MODE_MULTIPLE_LEVEL = 1;
	
}
