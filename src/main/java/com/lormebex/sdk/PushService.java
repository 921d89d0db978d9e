/*
 * Background service that loads pending messages from MessageStore and posts one notification per
 * message. It first runs ten seconds after creation, then once a minute. GumpSDK.init starts it.
 * The task runs on the Timer's own thread.
 */
package com.lormebex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.storage.MessageStore;
import com.lormebex.sdk.util.NotificationBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushService extends Service {
	
	private Timer timer = new Timer();
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The timer runs until the service is destroyed.
		timer.scheduleAtFixedRate(pushTask, 10000, 60000);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. No work happens
	 * here, so a start command only keeps the service running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	TimerTask pushTask = new TimerTask() {
		
		@Override
		public void run() {
			MessageStore store = new MessageStore(getApplicationContext());
			List<PushMessage> messages = store.loadMessages();
			// A null list means there is nothing to show, and this run ends.
			if (messages != null) {
				NotificationBuilder builder = new NotificationBuilder();
				for (PushMessage message : messages) {
					Notification notification = builder.build(
							getApplicationContext(), message);
					try {
						// The id is message.id + 1, so a message with id 0 posts as notification
						// 1. A repeated id replaces the earlier notification, and a failure here
						// is only logged so the loop goes on.
						notificationManager.notify(message.id + 1, notification);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
