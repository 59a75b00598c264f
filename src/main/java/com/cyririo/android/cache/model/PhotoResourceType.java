/*
 * Lists the kinds of entity a photo can belong to, with None first at ordinal 0.
 */
package com.cyririo.android.cache.model;

public enum PhotoResourceType {
    None,
    User,
    Task,
    Outcome,
    Activity,
    Provisioning,
    Tool,
    AirplaneDiagram
}
