package com.cyririo.android.observation.model.database;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A servicing company (business partner) that Gson reads from CompanyService and ORMLite keeps as
 * a row keyed by the server Id.
 */
@DatabaseTable
public class Company {

    @DatabaseField(id = true)
    @SerializedName("Id")
    int id;

    @DatabaseField
    @SerializedName("Name")
    String name;

    public Company() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Company{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
