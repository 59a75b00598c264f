package eu.pellavio.sdk.analytics.data.models;

import eu.pellavio.sdk.analytics.data.common.EntityModel;

/**
 * One beacon proximity change, kept in the SBAnalytics database until SBPlatform sends it
 * (its public fields are the table's columns and the keys of the JSON sent).
 */
public class AnalyticData extends EntityModel {
	private static final long serialVersionUID = 1L;

	public Long unix_time;
	public Long beacon_id;
	public Integer from_proximity;
	public Integer to_proximity;
	public Integer debug;
}
