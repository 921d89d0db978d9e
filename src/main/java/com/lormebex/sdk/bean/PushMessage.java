/*
 * One push message, as MessageStore reads it and NotificationBuilder shows it.
 */
package com.lormebex.sdk.bean;

public class PushMessage {
	public int id;
	public String title;
	public String content;
}
