package com.cyririo.android.retrofitservices.model;

import java.util.List;

/**
 * One page of a paged list, JSON {"list": [...]}.
 */
public class PaginationResponse<T> {

    private List<T> list;

    public List<T> getList() {
        return list;
    }
}
