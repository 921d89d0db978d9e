/*
 * Wraps the private "gump" shared preferences behind a process-wide singleton. It stores the last
 * login type, the quick-registration name and password, and when the exchange window was last
 * shown. Each setter commits synchronously.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class GumpPreference {
	
	/**
	 * These are login type values kept under "login_type". getLoginType returns -1 when none has
	 * been saved.
	 */
	public static final int ACCOUNT_TYPE_REG = 1;
	public static final int ACCOUNT_TYPE_QUICK_REG = 4;
	public static final int ACCOUNT_TYPE_FB = 5;

	private SharedPreferences prefs = null;
	private static GumpPreference instance = null;
	
	private GumpPreference(Context context) {
		prefs = context.getSharedPreferences("gump", Context.MODE_PRIVATE);
	}
	
	/**
	 * The first caller's context creates the single instance. Later calls return that instance
	 * whatever context they pass.
	 */
	public static GumpPreference getInstance(Context context) {
		if (instance == null) {
			instance = new GumpPreference(context);
		}
		return instance;
	}
	public int getLoginType() {
		return prefs.getInt("login_type", -1);
	}
	public String getQuickUname() {
		return prefs.getString("quick_uname", "");
	}
	public String getQuickPwd() {
		return prefs.getString("quick_pwd", "");
	}
	public void setLoginType(int type) {
		prefs.edit().putInt("login_type", type).commit();
	}

	public void setQuickUname(String uname) {
		prefs.edit().putString("quick_uname", uname).commit();
	}

	public void setQuickPwd(String pwd) {
		prefs.edit().putString("quick_pwd", pwd).commit();
	}

	// true when the exchange window was last shown more than a day ago
	public boolean isExchangeDue() {
		long lastTime = prefs.getLong("show_exchange_time", 0);
		// With nothing saved, lastTime is 0, so the difference equals the current epoch time and
		// the window counts as due. The threshold of 1000 * 60 * 60 * 24 is 86,400,000 ms, or one
		// day.
		if (System.currentTimeMillis() - lastTime > 1000 * 60 * 60 * 24) {
			return true;
		} else {
			return false;
		}
	}

	public void setExchangeTime(long time) {
		prefs.edit().putLong("show_exchange_time", time).commit();
	}
}
