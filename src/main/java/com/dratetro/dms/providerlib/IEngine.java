package com.dratetro.dms.providerlib;

import com.dratetro.dms.utils.JobParameterList;

import java.util.Vector;

/**
 * Made by the application's factory: runs one job at a time.
 */
public interface IEngine {

    void setName(String name);

    boolean isReadyToConnect();

    /** Stops the job that is running, if any; runJob then throws. */
    void kill();

    /** The engine's settings; empty or null when the engine can't be used. */
    Vector getSettings();

    /**
     * Runs a job to its end.
     *
     * @return the job's result
     * @throws Exception with the job's error when the job fails
     */
    String runJob(JobParameterList params) throws Exception;

    int getPercentDone();
}
