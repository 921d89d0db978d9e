package com.lormebex.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CommonUtil {
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	public static boolean isEmail(String text) {
		// Null gives false.
		return text != null && EMAIL.matcher(text).matches();
	}

	/**
	 * The accounts on the device, offered as the name of a new sign-up.
	 */
	public static List<Account> getAccounts(Context context) {
		// The list is a fixed-size view of the array.
		return Arrays.asList(AccountManager.get(context).getAccounts());
	}
}
