// Stand-in for the maker's DMS utilities library: a job's parameters or results.
package com.dratetro.dms.utils;

import java.util.Vector;

public class JobParameterList extends Vector<Parameter> {

    private JobID jobID;

    public JobParameterList() {
    }

    public JobParameterList(JobID jobID) {
        this.jobID = jobID;
    }

    /** @return the first parameter of that name, or null */
    public Parameter GetParameter(String name) {
        for (Parameter parameter : this) {
            if (name.equals(parameter.getName())) {
                return parameter;
            }
        }
        return null;
    }
}
