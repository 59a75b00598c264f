package com.cyririo.android.newsfeed.model;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Data used for caching the newsfeed
 */
@DatabaseTable
public class NewsPostData implements Serializable {

}
