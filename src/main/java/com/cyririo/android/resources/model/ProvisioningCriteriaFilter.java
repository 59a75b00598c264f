/*
 * Keeps a working list of task-resource combinations plus a snapshot taken at construction. reset
 * replaces the working list with a shallow copy of that snapshot, and setFilters leaves the
 * snapshot untouched.
 */
package com.cyririo.android.resources.model;

import java.util.ArrayList;

public class ProvisioningCriteriaFilter {

    private ArrayList<TaskResourceCombination> filters;
    private ArrayList<TaskResourceCombination> filtersAll;


    public ProvisioningCriteriaFilter(ArrayList<TaskResourceCombination> filters) {
        this.filters = filters;
        filtersAll = (ArrayList<TaskResourceCombination>)filters.clone();
    }

    public void reset(){
        filters =(ArrayList<TaskResourceCombination>)filtersAll.clone();
    }

    public ArrayList<TaskResourceCombination> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<TaskResourceCombination> filters) {
        this.filters = filters;
    }

}
