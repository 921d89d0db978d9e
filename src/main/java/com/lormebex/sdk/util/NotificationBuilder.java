package com.lormebex.sdk.util;

import android.app.Notification;
import android.content.Context;

import com.lormebex.sdk.bean.PushMessage;

/**
 * Turns a push message into a notification with the message's title and text.
 */
public class NotificationBuilder {
	public Notification build(Context context, PushMessage message) {
		// The small icon is the drawable "logo" looked up by name, and auto-cancel dismisses the
		// notification on tap.
		return new Notification.Builder(context)
				.setSmallIcon(ResourceUtil.getDrawableId(context, "logo"))
				.setContentTitle(message.title)
				.setContentText(message.content)
				.setAutoCancel(true)
				.build();
	}
}
