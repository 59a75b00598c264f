/*
 * Carries one photo entry of an answer, an id with a _destroy string, both set through the
 * constructor; AnswerAttributes holds a list of these.
 */
package com.cyririo.android.observation.controller.request;

public class PhotosAttributes {

    private String _destroy;
    private Integer id;

    public String get_destroy() {
        return _destroy;
    }

    public void set_destroy(String _destroy) {
        this._destroy = _destroy;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Arguments are stored as given, with no checks, so either may be null.
     */
    public PhotosAttributes(String _destroy, Integer id) {
        this._destroy = _destroy;
        this.id = id;
    }

    @Override
    public String toString() {
        return "PhotosAttributes{" +
                "_destroy='" + _destroy + '\'' +
                ", id=" + id +
                '}';
    }
}
