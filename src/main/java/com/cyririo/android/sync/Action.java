/*
 * Enumerates three values, None, Execute and Queue, with no attached behavior.
 */
package com.cyririo.android.sync;

public enum Action {
    None,
    Execute,
    Queue
}
