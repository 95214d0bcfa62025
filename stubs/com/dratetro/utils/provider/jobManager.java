// Stand-in for the maker's provider utilities library: the broker client, over Java RMI.
// The broker's host comes from its URL http://<host>:8080/Broker, its registry port from
// GlobalBrokerCore.getInitialRMIPort().
package com.dratetro.utils.provider;

import com.dratetro.dms.broker.Broker;
import com.dratetro.dms.broker.BrokerProxy;
import com.dratetro.dms.broker.GlobalBrokerCore;
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.workgroup.services.LoggerInterface;

import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Vector;

public class jobManager {

    private BrokerProxy proxy;
    private final CapabilitiesParameterList capabilities;
    private final String provider;
    private LoggerInterface logger;

    public jobManager(String url, CapabilitiesParameterList capabilities) throws ProviderException {
        this(null, url, capabilities);
    }

    /** Connects again, in place of the proxy's connection. */
    public jobManager(BrokerProxy proxy, String url, CapabilitiesParameterList capabilities)
            throws ProviderException {
        this.proxy = proxy;
        this.capabilities = capabilities;
        this.provider = (capabilities == null) ? "unknown" : capabilities.GetProviderName();
        ReConnect(url);
    }

    public void setLogger(LoggerInterface logger) {
        this.logger = logger;
    }

    /**
     * Connects to the broker at the URL. A broker that does not answer leaves
     * the client unconnected: CheckStatus tells.
     *
     * @throws ProviderException when the URL names no host
     */
    public void ReConnect(String url) throws ProviderException {
        if (proxy != null) {
            proxy.close();
            proxy = null;
        }
        if (url == null) {
            return;
        }
        String host = URI.create(url).getHost();
        if (host == null) {
            throw new ProviderException("No Production Services Engine host in " + url);
        }
        try {
            Broker broker = (Broker) LocateRegistry.getRegistry(host, GlobalBrokerCore.getInitialRMIPort())
                    .lookup(GlobalBrokerCore.kBrokerName);
            broker.connect(provider, capabilities);
            proxy = new BrokerProxy(broker, provider);
        } catch (Exception ex) {
            log("The broker at " + url + " did not answer: " + ex);
        }
    }

    public BrokerProxy GetProxy() {
        return proxy;
    }

    /** @return errNone while the broker answers and knows this provider, else the error */
    public DMSResult CheckStatus() {
        if (proxy == null) {
            return DMSResult.errBrokerNotAvailable;
        }
        try {
            return proxy.getBroker().status(provider);
        } catch (RemoteException ex) {
            return DMSResult.errBrokerNotAvailable;
        }
    }

    public void cleanupPreviousProcessingJobs() {
        try {
            proxy.getBroker().requeueJobsOf(provider);
        } catch (RemoteException ex) {
            log("Could not requeue the previous jobs: " + ex);
        }
    }

    /** @return up to max queued jobs, or null when the broker does not answer */
    public Vector<JobID> ListJobs(int max) {
        try {
            return proxy.getBroker().listJobs(provider, max);
        } catch (RemoteException ex) {
            log("Could not list the jobs: " + ex);
            return null;
        }
    }

    /** Takes the job from the queue and fills in its info and parameters. */
    public boolean AcceptJob(JOB job) {
        try {
            JOB accepted = proxy.getBroker().acceptJob(provider, job.GetJobID());
            if (accepted == null) {
                return false;
            }
            job.SetJobInfo(accepted.GetJobInfo());
            job.GetJobParams().addAll(accepted.GetJobParams());
            return true;
        } catch (RemoteException ex) {
            log("Could not accept job " + job.GetJobID() + ": " + ex);
            return false;
        }
    }

    public void SubmitStatus(ProviderJOBresults results) {
        try {
            proxy.getBroker().submitStatus(provider, results.GetJobID(), results.GetPerCentDone());
        } catch (RemoteException ex) {
            log("Could not submit the status of job " + results.GetJobID() + ": " + ex);
        }
    }

    /** @return true when the broker took the results */
    public boolean SubmitResults(JOB job) {
        try {
            return proxy.getBroker().submitResults(provider, job);
        } catch (RemoteException ex) {
            log("Could not submit the results of job " + job.GetJobID() + ": " + ex);
            return false;
        }
    }

    public void SubmitResultsIgnoreError(JOB job) {
        SubmitResults(job);
    }

    public ArrayList<MessageInfo> CheckForMessageList() {
        try {
            return proxy.getBroker().takeMessages(provider);
        } catch (RemoteException ex) {
            log("Could not get the messages: " + ex);
            return new ArrayList<MessageInfo>();
        }
    }

    public void Disconnect(String reason) {
        try {
            proxy.getBroker().disconnect(provider, reason);
        } catch (RemoteException ex) {
            log("Could not disconnect: " + ex);
        }
        proxy.close();
    }

    private void log(String message) {
        if (logger != null) {
            logger.Log(message, 1, "jobManager", "");
        }
    }
}
