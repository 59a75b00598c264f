/*
 * Three-state choice with the constants None, Send and DontSend, and no other data.
 */
package com.cyririo.android.login.model;

public enum LogoutRequest {
	None, Send, DontSend;
}
