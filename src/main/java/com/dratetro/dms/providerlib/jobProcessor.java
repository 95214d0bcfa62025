/*
 * Runs jobs in parallel, each on its own thread and engine, and tracks them by JobID. RunJob
 * reuses an idle engine or has the factory make one, then starts a Runner. Callers poll
 * GetJobStatus and GetResult, then call stopJobRunning, which returns a finished job's engine to
 * the idle pool. An aborted job's engine is killed and dropped instead of reused. Public methods
 * synchronize on the processor, while each Runner publishes its outcome through volatile fields.
 */
package com.dratetro.dms.providerlib;

import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.workgroup.services.LoggerInterface;
import com.dratetro.utils.provider.JOB;
import com.dratetro.utils.provider.ProviderJOBresults;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs each job on its own thread, on an engine that the application's
 * factory makes: one engine for each job running at once, at most kMaxJobs.
 */
public class jobProcessor {

    /**
     * Caps the entries in runners, which include finished jobs until stopJobRunning removes them.
     */
    public static int kMaxJobs = 16;

    private LoggerInterface logger;
    private IEngineFactory engineFactory;
    /**
     * Engines free for the next job, taken from the end.
     */
    private Vector<IEngine> idleEngines = new Vector<IEngine>();
    private Hashtable<JobID, Runner> runners = new Hashtable<JobID, Runner>();
    /**
     * These five settings are only read by printDebugInformation in this class.
     */
    private String workspace;
    private String binName;
    private boolean binNameOfDay;
    private String projectName;
    private String unityName;

    public jobProcessor(LoggerInterface logger, IEngineFactory engineFactory) {
        this.logger = logger;
        this.engineFactory = engineFactory;
    }

    public void SetDefaultWorkSpace(String workspace) {
        this.workspace = workspace;
    }

    public void SetBinName(String binName) {
        this.binName = binName;
    }

    public void SetBinNameOfDay(boolean binNameOfDay) {
        this.binNameOfDay = binNameOfDay;
    }

    public void SetProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void SetUnityName(String unityName) {
        this.unityName = unityName;
    }

    /**
     * @return the engine's settings, or null when no engine can be made
     */
    public synchronized Vector GetSettings() {
        try {
            // The engine goes straight back to the idle pool, so the first job after this call
            // reuses it instead of making another.
            IEngine engine = takeEngine();
            idleEngines.add(engine);
            return engine.getSettings();
        } catch (Exception ex) {
            log("Could not make an engine: " + ex);
            return null;
        }
    }

    private IEngine takeEngine() throws Exception {
        if (idleEngines.isEmpty()) {
            return engineFactory.CreateEngine(logger);
        }
        return idleEngines.remove(idleEngines.size() - 1);
    }

    /**
     * Starts the job on a free engine.
     *
     * @return "Processing" once started, else "Error" with the reason
     */
    public synchronized ProviderJOBresults RunJob(JOB job) {
        ProviderJOBresults results = new ProviderJOBresults();
        results.SetJobID(job.GetJobID().toString());
        try {
            // A finished but unreported job still holds a slot, so 16 such jobs make every new one
            // fail here.
            if (runners.size() >= kMaxJobs) {
                throw new Exception("All " + kMaxJobs + " engines are busy");
            }
            // A factory exception lands in the catch and becomes an Error result, and no runner is
            // stored.
            Runner runner = new Runner(job, takeEngine());
            runners.put(job.GetJobID(), runner);
            runner.start();
            results.SetStatus("Processing");
        } catch (Exception ex) {
            results.SetStatus("Error");
            results.SetError(ex.getMessage());
        }
        return results;
    }

    public synchronized ProviderJOBresults GetJobStatus(JobID id) {
        // An unknown or already removed ID gives an Error result instead of null.
        Runner runner = runners.get(id);
        if (runner != null) {
            return runner.getStatus();
        }
        ProviderJOBresults results = new ProviderJOBresults();
        results.SetJobID(id.toString());
        results.SetStatus("Error");
        results.SetError("Job " + id + " is not running here");
        return results;
    }

    public synchronized String GetResult(JobID id) {
        Runner runner = runners.get(id);
        // Null while the job runs, after it fails, or for an unknown ID.
        return (runner == null) ? null : runner.result;
    }

    /** Stops the job and drops its engine. */
    public synchronized void AbortJob(JobID id) {
        // Removed before the kill, so the killed engine never returns to idleEngines.
        Runner runner = runners.remove(id);
        if (runner != null) {
            log("Aborting job " + id);
            runner.engine.kill();
        }
    }

    /** Forgets a job that has been reported; its engine takes the next job. */
    public synchronized void stopJobRunning(JobID id) {
        Runner runner = runners.get(id);
        // A job still running is aborted, and its engine is dropped. A finished one has its engine
        // returned for reuse.
        if (runner != null && !runner.done) {
            AbortJob(id);
        } else if (runner != null) {
            runners.remove(id);
            idleEngines.add(runner.engine);
        }
    }

    /** Aborts every running job. */
    public synchronized void Stop() {
        // Iterates over a copy because AbortJob removes entries from runners, which would break an
        // iteration over the live key set.
        for (JobID id : new Vector<JobID>(runners.keySet())) {
            AbortJob(id);
        }
    }

    /** Aborts every running job and drops every engine. */
    public synchronized void Terminate() {
        Stop();
        for (IEngine engine : idleEngines) {
            engine.kill();
        }
        idleEngines.clear();
    }

    public synchronized int getUsedNumberOfRunners() {
        return runners.size();
    }

    public synchronized void printDebugInformation() {
        log("jobProcessor: " + runners.size() + " running, " + idleEngines.size() + " idle engines, workspace="
                + workspace + ", bin=" + binName + (binNameOfDay ? " (of the day)" : "") + ", project=" + projectName
                + ", unity=" + unityName);
        for (Runner runner : runners.values()) {
            log("job " + runner.id + (runner.done ? " done" : " running") + ", " + runner.engine.getPercentDone() + "%");
        }
    }

    private void log(String message) {
        if (logger != null) {
            // Without a logger, messages are silently skipped.
            logger.Log(message, 1, "jobProcessor", "");
        }
    }

    /** One job on one engine. */
    private class Runner extends Thread {
        final JobID id;
        final JOB job;
        final IEngine engine;
        volatile boolean done = false;
        volatile String result;
        volatile String error;
        /**
         * -1 matches no real percentage, so the first status report always counts as updated.
         */
        private int reportedPercent = -1;

        Runner(JOB job, IEngine engine) {
            super("job " + job.GetJobID());
            this.id = job.GetJobID();
            this.job = job;
            this.engine = engine;
        }

        @Override
        public void run() {
            log("Job " + id + " started");
            try {
                result = engine.runJob(job.GetJobParams());
                log("Job " + id + " finished: " + result);
            } catch (Exception ex) {
                // Some exceptions have no message, so the class name and details are used instead.
                error = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                log("Job " + id + " failed: " + error);
            }
            // Set after result or error is written, so a reader that sees done also sees the
            // outcome.
            done = true;
        }

        ProviderJOBresults getStatus() {
            ProviderJOBresults results = new ProviderJOBresults();
            results.SetJobID(id.toString());
            // A success reports 100 whatever the engine last said, while a failure keeps the
            // engine's last value.
            int percent = done && error == null ? 100 : engine.getPercentDone();
            results.SetPerCentDone(percent);
            // True only when the value differs from the previous getStatus call: 40 then 40 gives
            // true, then false.
            results.SetPercentDoneUpdated(percent != reportedPercent);
            reportedPercent = percent;
            if (!done) {
                results.SetStatus("Processing");
            } else if (error != null) {
                results.SetStatus("Error");
                results.SetError(error);
            } else {
                results.SetStatus("Complete");
                results.SetResult(result);
            }
            return results;
        }
    }
}
