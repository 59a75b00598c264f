package eu.pellavio.sdk.app.json;

import org.json.simple.JSONObject;

/**
 * 
 * JSONSuccess represents a successful parsing or a valid request
 *
 */
public class JSONSuccess extends JSONResponse {

	public JSONSuccess(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public boolean isSuccess() {
		// Always true. fromString picks this type only when "success" is 1.
		return true;
	}

}
