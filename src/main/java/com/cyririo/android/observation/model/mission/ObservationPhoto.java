package com.cyririo.android.observation.model.mission;

/**
 * A photo the server holds for an answer; deleted marks it to be destroyed on the next sync.
 */
public class ObservationPhoto {

    private Integer id;
    private String originalUrl;
    private Boolean deleted;

    public Integer getId() {
        return id;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "ObservationPhoto{" +
                "id=" + id +
                ", originalUrl='" + originalUrl + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
