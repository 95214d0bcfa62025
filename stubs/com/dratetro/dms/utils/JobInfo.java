// Stand-in for the maker's DMS utilities library: a job's name, state, error and times.
package com.dratetro.dms.utils;

import java.io.Serializable;
import java.util.Date;

public class JobInfo implements Serializable {

    public String iName = "";
    private JobID id;
    private int state;
    private JobError jobError;
    private Date completeTime;

    public void setID(JobID id) {
        this.id = id;
    }

    /** 6: the job was cancelled */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public JobError getJobError() {
        return jobError;
    }

    public void setJobError(JobError jobError) {
        this.jobError = jobError;
    }

    public void setCompleteTime(Date completeTime) {
        this.completeTime = completeTime;
    }
}
