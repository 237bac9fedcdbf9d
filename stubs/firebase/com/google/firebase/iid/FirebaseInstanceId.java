/*
 * Stand-in for Firebase's FirebaseInstanceId (the real SDK comes only as AARs and needs Google's servers):
 * it hands out this install's push token, made once when the app first asks for it.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
