/*
 * Gives models an integer id that filters compare with combination ids.
 */
package com.cyririo.android.resources.model;

public interface Criteria {
    int getId();
}
