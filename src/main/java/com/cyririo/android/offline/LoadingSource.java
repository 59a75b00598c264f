package com.cyririo.android.offline;

/**
 * Source type for model retrivals
 */
public enum LoadingSource {	
	None,

	Server,

	/**
	 * Tries to retrieve object from the server first, if fails we retrieve from DB
	 */
	ServerWithDbFallback,
	
	/**
	 * Retrieves objects from database only. Does not interact with the server at all
	 */
	Db,
	
	/**
	 * Tries to retrieve object from DB first, if not we retrieve from server
	 */
	DbWithServerFallback,

	/**
	 * Retrieves from shared preferences
	 */
	Prefs
}
