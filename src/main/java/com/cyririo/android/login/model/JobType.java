/*
 * Job categories, each with a fixed int code from 0 to 3, read through getValue.
 */
package com.cyririo.android.login.model;

public enum JobType {
    Agent(0),
    Lead(1),
    Auditor(2),
	AgentAndLead(3);
    
    private int value;
    JobType(int v) {
        value = v;
    }
    
    public int getValue() {
        return value;
    }
}
