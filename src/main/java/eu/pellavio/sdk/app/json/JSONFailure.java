package eu.pellavio.sdk.app.json;

import org.json.simple.JSONObject;

/**
 * 
 * JSONFailure represents a failed parsing or a bad request
 *
 */
public class JSONFailure extends JSONResponse {

	public JSONFailure(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public boolean isSuccess() {
		// Always false, even when the "success" field holds 1.
		return false;
	}

}
