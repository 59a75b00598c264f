/*
 * Shared string constants that name intent actions, used wherever screens are started or intent
 * filters match on action.
 */
package com.cyririo.android;

/**
 * Intent action names. Each value is this class's full name plus the constant name, e.g. HOME is
 * "com.cyririo.android.CyririoIntents.HOME". Actions match as plain strings, so a value must
 * be identical wherever an intent is sent or filtered on it. Renaming a constant does not change
 * its value.
 */
public class CyririoIntents {

	/**
	 * These are compile-time constants, so their values are inlined into the classes that use
	 * them; changing a value means those classes must be rebuilt.
	 */
	public static final String SIGN_IN = "com.cyririo.android.CyririoIntents.SIGN_IN";
	public static final String PROFILE = "com.cyririo.android.CyririoIntents.PROFILE";
	public static final String HOME = "com.cyririo.android.CyririoIntents.HOME";
	public static final String RESOURCES = "com.cyririo.android.CyririoIntents.RESOURCES";

	public static final String INBOX = "com.cyririo.android.CyririoIntents.INBOX";
	public static final String CONTACTS = "com.cyririo.android.CyririoIntents.CONTACTS";
	public static final String STATS= "com.cyririo.android.CyririoIntents.STATS";
	public static final String STATS_RESULTS = "com.cyririo.android.CyririoIntents.STATS_RESULTS";
	/**
	 * Each role gets a distinct action string, so a filter must list every role action it is meant
	 * to receive.
	 */
	public static final String CABIN_CLEANING_AGENT = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_AGENT";
	public static final String CABIN_CLEANING_AUDITOR = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_AUDITOR";
	public static final String CABIN_CLEANING_SUPERVISOR = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_SUPERVISOR";
	public static final String CABIN_CLEANING_LEAD = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_LEAD";
	public static final String CABIN_CLEANING_RESOURCES = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_RESOURCES";
	/**
	 * TASKS and its three suffixed variants are separate actions. A filter on CABIN_CLEANING_TASKS
	 * does not match the longer ones, because actions are compared as whole strings.
	 */
	public static final String CABIN_CLEANING_TASKS = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_TASKS";
	public static final String CABIN_CLEANING_TASKS_HARD_SURFACES = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_TASKS_HARD_SURFACES";
	public static final String CABIN_CLEANING_TASKS_TOP = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_TASKS_TOP";
	public static final String CABIN_CLEANING_TASKS_CREW_REST = "com.cyririo.android.CyririoIntents.CABIN_CLEANING_TASKS_CREW_REST";
	public static final String CLEANING_AGENT_STATS = "com.cyririo.android.CyririoIntents.CLEANING_AGENT_STATS";
	public static final String CABIN_AUDIT_MISSIONS = "com.cyririo.android.CyririoIntents.CABIN_AUDIT_MISSIONS";
	public static final String AUDIT_BEGIN = "com.cyririo.android.CyririoIntents.AUDIT_BEGIN";
	public static final String AUDIT_MAIN = "com.cyririo.android.CyririoIntents.AUDIT_MAIN";
	public static final String AUDIT_COMMENTS = "com.cyririo.android.CyririoIntents.AUDIT_COMMENTS";
	public static final String AUDIT_NEW = "com.cyririo.android.CyririoIntents.AUDIT_NEW";
	public static final String JOIN = "com.cyririo.android.CyririoIntents.JOIN";
	/**
	 * The missing space before "=" here and on the lines below is only formatting; the values
	 * follow the same naming rule.
	 */
	public static final String TALK= "com.cyririo.android.CyririoIntents.TALK";
	public static final String PICK_CONTACT= "com.cyririo.android.CyririoIntents.PICK_CONTACT";
	public static final String VIEW_COMMENTS= "com.cyririo.android.CyririoIntents.VIEW_COMMENTS";
	public static final String NEWS = "com.cyririo.android.CyririoIntents.NEWS";
	public static final String JOB_APPS = "com.cyririo.android.CyririoIntents.JOB_APPS";
	public static final String VIEW_SPRINGSHOTS = "com.cyririo.android.CyririoIntents.VIEW_SPRINGSHOTS";
	public static final String BULLETINS = "com.cyririo.android.CyririoIntents.BULLETINS";
}
