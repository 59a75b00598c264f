/*
 * Maps int codes to agent right levels. The codes 0, 1, 2 and 4 are separate powers of two, and
 * valueOf returns None for any other number, including sums such as 3.
 */
package com.cyririo.android.login.model;

public enum AgentRightType {
	None(0), Agent(1), Lead(2), Auditor(4);
	
	private int value;
	
	AgentRightType(int value) {
		this.value = value;
	}
	
	public int getValue() { return value; }
	
	public static AgentRightType valueOf(int value) {
		switch(value) {
			case 0:
				return None;
				
			case 1:
				return Agent;
				
			case 2:
				return Lead;
				
			case 4:
				return Auditor;
				
			default:
				return None;
		}
	}
}
