package com.lormebex.sdk.util;

import android.content.Context;

/**
 * Looks up the SDK's resources by name, so the SDK works whatever R class its host builds.
 */
public class ResourceUtil {
	private static int getIdentifier(Context context, String name, String type) {
		// This returns 0 when the host package has no resource of that name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static String getString(Context context, String name) {
		// A missing string gives id 0, which makes getString throw Resources.NotFoundException.
		return context.getString(getIdentifier(context, name, "string"));
	}
}
