package com.cyririo.android.offline;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader whose background load always returns null. Callbacks receive only a finished signal, with
 * no data.
 */
public class CreateDatabaseLoader extends AsyncTaskLoader<Object> {


	private OfflineDatabaseHelper helper;

	public CreateDatabaseLoader(Context context) {
		super(context);
	}
	
	@Override
	protected void onStartLoading() {
		
        // Delivers immediately only when a helper exists.
        if (helper != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(null);
        }

        // While helper is null, every start of loading forces a new background run.
        if (takeContentChanged() || helper == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
	}
	
    /**
     * Called when there is new data to deliver to the client.
     */
    @Override public void deliverResult(Object result) {
       super.deliverResult(result);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
    }

	@Override
	public Object loadInBackground() {
		return null;
	}

}
