package com.torrorio.android.torrorio.data.loaders;

/**
 * A class that contains a reference to an id that can be modified from various threads.
 */
public class HMIdReference {

    private String id;

    public HMIdReference(String id) {
        this.id = id;
    }

    /**
     * Both accessors lock this instance, so getId sees the latest setId value.
     */
    public String getId() {
        synchronized (this) {
            return id;
        }
    }

    public void setId(String id) {
        synchronized (this) {
            this.id = id;
        }
    }
}
