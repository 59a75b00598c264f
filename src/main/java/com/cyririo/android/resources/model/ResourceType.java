/*
 * Lists the resource kinds: none, tool, outcome, provisioning and task.
 */
package com.cyririo.android.resources.model;

public enum ResourceType {
    None,
    Tool,
    Outcome,
    Provisioning,
    Task
}
