// Stand-in for the maker's broker library: the broker's calls, over Java RMI.
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.utils.provider.JOB;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Vector;

public interface Broker extends Remote {

    DMSResult connect(String provider, CapabilitiesParameterList capabilities) throws RemoteException;

    /** @return errNone while the provider is connected */
    DMSResult status(String provider) throws RemoteException;

    void setCallback(String provider, Callback callback) throws RemoteException;

    /** Puts the jobs that the provider held back in the queue. */
    void requeueJobsOf(String provider) throws RemoteException;

    /** @return up to max queued jobs, all of them when max is 0 */
    Vector<JobID> listJobs(String provider, int max) throws RemoteException;

    /** @return the job with its parameters, or null when it is no longer queued */
    JOB acceptJob(String provider, JobID id) throws RemoteException;

    void submitStatus(String provider, String jobID, int percentDone) throws RemoteException;

    /** @return false when the provider does not hold the job */
    boolean submitResults(String provider, JOB job) throws RemoteException;

    ArrayList<MessageInfo> takeMessages(String provider) throws RemoteException;

    void disconnect(String provider, String reason) throws RemoteException;

    /** The provider's side of Notifiable. */
    interface Callback extends Remote {
        void notify(int reason) throws RemoteException;
    }
}
