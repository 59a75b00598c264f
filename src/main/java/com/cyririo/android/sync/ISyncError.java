/*
 * Declares one contract: implementers describe an error as a String.
 */
package com.cyririo.android.sync;

public interface ISyncError {
    public String getErrorDetails();
}
