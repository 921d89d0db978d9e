/*
 * The signed-in user that ResponseParser.parseUser reads from a successful answer.
 */
package com.lormebex.sdk.bean;

public class UserInfo {
	public String userId;
	public String userName;
	public String password;
	public String sessionKey;
}
