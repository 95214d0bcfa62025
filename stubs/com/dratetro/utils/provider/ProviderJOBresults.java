// Stand-in for the maker's provider utilities library: a job's status as the provider reports it.
package com.dratetro.utils.provider;

import java.io.Serializable;

public class ProviderJOBresults implements Serializable {

    private String jobID;
    /** "Processing", "Post-Processing", "Error", or done */
    private String status = "Complete";
    private int percentDone;
    private boolean percentDoneUpdated;
    private String error = "";
    private String result;

    public String GetJobID() {
        return jobID;
    }

    public void SetJobID(String jobID) {
        this.jobID = jobID;
    }

    public String GetStatus() {
        return status;
    }

    public void SetStatus(String status) {
        this.status = status;
    }

    public int GetPerCentDone() {
        return percentDone;
    }

    public void SetPerCentDone(int percentDone) {
        this.percentDone = percentDone;
    }

    public boolean isPercentDoneUpdated() {
        return percentDoneUpdated;
    }

    public void SetPercentDoneUpdated(boolean updated) {
        percentDoneUpdated = updated;
    }

    public String GetError() {
        return error;
    }

    public void SetError(String error) {
        this.error = error;
    }

    public String GetResult() {
        return result;
    }

    public void SetResult(String result) {
        this.result = result;
    }
}
