/*
 * Contract for model objects that convert to and from org.json objects as well as Parcels; Creator
 * adds a JSON factory beside the Parcel factories.
 */
package com.cyririo.android.server;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public interface ServiceObject extends Parcelable
{
	void fromJSONObject (JSONObject json) throws JSONException;
	JSONObject toJSONObject () throws JSONException;
	
	public interface Creator<T extends ServiceObject> extends Parcelable.Creator<T>
	{
		T createFromJSON (JSONObject json) throws JSONException;
	}
}
