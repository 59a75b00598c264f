/*
 * Stores a form as an ORMLite table row keyed by id, with its rank and the published version
 * serialized to a JSON string. The second constructor builds a row from an ObservationForm with
 * Gson, the reverse of ObservationForm(Form); tags are not part of the row and are dropped.
 */
package com.cyririo.android.observation.model.database;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.observation.model.ObservationForm;

@DatabaseTable
public class Form {

    @DatabaseField(id = true)
    int id;

    @DatabaseField
    int rank;

    @DatabaseField
    String publishedVersion;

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

    public String getPublishedVersion() {
        return publishedVersion;
    }

    public void setPublishedVersion(String publishedVersion) {
        this.publishedVersion = publishedVersion;
    }

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads.
     */
    public Form() {
    }

    public Form(ObservationForm form) {
        this.id = form.getId();
        this.rank = form.getRank();
        final Gson gson = new Gson();
        this.publishedVersion = gson.toJson(form.getPublishedVersionInfo());
    }

    @Override
    public String toString() {
        return "Form{" +
                "id=" + id +
                ", rank=" + rank +
                ", publishedVersion='" + publishedVersion + '\'' +
                '}';
    }
}
