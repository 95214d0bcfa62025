// Stand-in for the maker's DMS utilities library: a job's id, equal by value.
package com.dratetro.dms.utils;

import java.io.Serializable;

public class JobID implements Serializable {

    private final String id;

    public JobID(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JobID && id.equals(((JobID) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
