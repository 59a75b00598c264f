package com.cyririo.android.retrofitservices.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a paged list from the services that write upper-case keys, JSON {"List": [...]}.
 */
public class PaginationResponseUpperCase<T> {

    @SerializedName("List")
    private List<T> list;

    public List<T> getList() {
        return list;
    }
}
