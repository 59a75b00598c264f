package com.cyririo.android.observation.model;

/**
 * The version a form is published at (a form's "publishedVersion"); its id names the form version
 * to download.
 */
public class PublishedVersionInfo {

    private int id;

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "PublishedVersionInfo{" +
                "id=" + id +
                '}';
    }
}
