// Stand-in for the maker's DMS utilities library: a job's error text (empty when it succeeded).
package com.dratetro.dms.utils;

import java.io.Serializable;

public class JobError implements Serializable {

    private final String text;
    private int severity;

    public JobError(String text) {
        this.text = (text == null) ? "" : text;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @Override
    public String toString() {
        return text;
    }
}
