/*
 * Represents a form with its id, rank, published version and tags, and converts a stored Form row
 * into that shape. The constructor copies id and rank and decodes the row's JSON text into a
 * PublishedVersionInfo with Gson; Form(ObservationForm) performs the reverse encoding.
 */
package com.cyririo.android.observation.model;

import com.google.gson.Gson;
import com.cyririo.android.observation.model.database.Form;
import com.cyririo.android.observation.util.ObservationTags;

public class ObservationForm {
    private int id;
    private int rank;
    private PublishedVersionInfo publishedVersion;
    /**
     * The Form constructor never fills this field, so it stays null after conversion until setTags
     * is called, and Form does not store it either.
     */
    private ObservationTags tags;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public PublishedVersionInfo getPublishedVersionInfo() {
        return publishedVersion;
    }

    public void setPublishedVersionInfo(PublishedVersionInfo publishedVersion) {
        this.publishedVersion = publishedVersion;
    }

    public ObservationTags getTags() {
        return tags;
    }

    public void setTags(ObservationTags tags) {
        this.tags = tags;
    }

    public ObservationForm(Form form) {
        this.id = form.getId();
        this.rank = form.getRank();
        final Gson gson = new Gson();
        publishedVersion = gson.fromJson(form.getPublishedVersion(), PublishedVersionInfo.class);
    }

    @Override
    public String toString() {
        return "ObservationForm{" +
                "id=" + id +
                ", rank=" + rank +
                ", publishedVersion=" + publishedVersion +
                ", tags=" + tags +
                '}';
    }
}
