/*
 * String constants for user types; the private constructor prevents instantiation.
 */
package com.cyririo.android.profile.model;

public class UserType {
	private UserType(){
		
	}

	public static final String AGENT = "agent";
	public static final String SUPERVISOR = "supervisor";
	public static final String AUDITOR = "auditor";
	public static final String LEAD = "lead";
}
