/*
 * Parcelable resource item that exposes an id, a name and a description.
 */
package com.cyririo.android.resources.model;

import android.os.Parcelable;

public interface ResourceData extends Parcelable {
    int getId();
    String getName();
    String getDescription();
}
