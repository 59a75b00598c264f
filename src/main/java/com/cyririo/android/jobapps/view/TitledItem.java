/*
 * Declares a single-method contract for items that expose a display title.
 */
package com.cyririo.android.jobapps.view;

public interface TitledItem {
    String getTitle();
}
