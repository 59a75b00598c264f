package com.cyririo.android.missions.model;

/**
 * The number of open reported items in one mission-other category.
 */
public class NotificationCounter {

    private final int category;
    private final int count;

    public NotificationCounter(int category, int count) {
        this.category = category;
        this.count = count;
    }

    public int getCategory() {
        return category;
    }

    public int getCount() {
        return count;
    }
}
