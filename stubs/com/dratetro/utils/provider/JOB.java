// Stand-in for the maker's provider utilities library: a job: its id, info, parameters and results.
package com.dratetro.utils.provider;

import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;

import java.io.Serializable;

public class JOB implements Serializable {

    private final JobID id;
    private JobInfo info;
    private final JobParameterList params;
    private JobParameterList results;

    public JOB(JobID id, JobInfo info, JobParameterList params) {
        this.id = id;
        this.info = info;
        this.params = params;
    }

    public JOB(JobID id) {
        this(id, new JobInfo(), new JobParameterList(id));
    }

    public JobID GetJobID() {
        return id;
    }

    public JobInfo GetJobInfo() {
        return info;
    }

    public void SetJobInfo(JobInfo info) {
        this.info = info;
    }

    public JobParameterList GetJobParams() {
        return params;
    }

    public JobParameterList GetJobResults() {
        return results;
    }

    public void SetJobResults(JobParameterList results) {
        this.results = results;
    }
}
