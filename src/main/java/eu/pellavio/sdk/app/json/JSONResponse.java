package eu.pellavio.sdk.app.json;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 
 * JSONResponse is an abstract class for parsing and using JSON
 *
 */
@SuppressWarnings("unchecked")
public abstract class JSONResponse {

	private JSONObject _jsonObject;

	public JSONResponse(JSONObject jsonObject) {
		_jsonObject = jsonObject;
	}

	/**
	 * Get any value from the JSON object associated with key
	 * @param key the key used for getting value
	 * @return the value associated with key
	 */
	public Object get(String key) {
		return _jsonObject.get(key);
	}

	/**
	 * Get value of the "success" field in the JSON
	 * @return the "success" value, or 0 if the field is missing
	 */
	public int success() {
		// The value is read through its string form, so a JSON number and a numeric string both
		// work. A non-numeric value throws NumberFormatException.
		return _jsonObject.containsKey("success") ? Integer.valueOf(_jsonObject
				.get("success").toString()) : 0;
	}

	/**
	 * Get a JSONObject associated with the "datas" field
	 * @return the "datas" object
	 */
	public JSONObject datas() {
		return (JSONObject) (_jsonObject.get("datas"));
	}

	/**
	 * Check if the response was successful
	 * @return true is the request was a success, false otherwise
	 */
	public abstract boolean isSuccess();

	/**
	 * Get a JSONObject associated with the "error" field
	 * @return the "error" object
	 */
	public JSONObject error() {
		return (JSONObject) _jsonObject.get("error");
	}

	/**
	 * Extract an error message from the "error" field
	 * @return the error message
	 */
	public String errorMessage() {
		// Requires an "error" object with a "message" field.
		return error().get("message").toString();
	}

	/**
	 * Create a JSONResponse from a string
	 * @param input the string to parse
	 * @return a JSONResponse
	 */
	public static JSONResponse fromString(String input) {
		JSONObject json = (JSONObject) JSONValue.parse(input);
		String failureString = "{ \"success\": -1, \"datas\": null, \"error\": { \"code\": -10000, \"message\": \"Une erreur s'est produite.\" } }";

		// Input that cannot be parsed still yields a failure. It is built from the fixed document
		// above, so error() and errorMessage() have fields to read.
		if (json == null) {
			return new JSONFailure((JSONObject) JSONValue.parse(failureString));
		}
		// Only a "success" of exactly 1 gives a success. A missing field, 0 or -1 all give a
		// failure.
		return json.containsKey("success")
				&& Integer.valueOf(json.get("success").toString()) == 1 ? new JSONSuccess(
				json) : new JSONFailure(json);
	}
}
