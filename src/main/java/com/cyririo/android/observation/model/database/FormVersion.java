package com.cyririo.android.observation.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Local copy of a downloaded form version: the server's reply is kept whole in fullJson and parsed
 * again (FormVersionParser) when read.
 */
@DatabaseTable
public class FormVersion {

    @DatabaseField(id = true)
    int id;

    @DatabaseField
    String name;

    @DatabaseField
    String fullJson;

    public FormVersion() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullJson() {
        return fullJson;
    }

    public void setFullJson(String fullJson) {
        this.fullJson = fullJson;
    }

    @Override
    public String toString() {
        return "FormVersion{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
