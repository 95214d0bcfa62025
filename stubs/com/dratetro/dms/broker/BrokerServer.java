// Stand-in for the broker (the Production Services Engine), a server that commands other
// machines: it queues jobs, hands them to the providers that connect over Java RMI, calls
// them back through Notifiable, and keeps what they report. With a lookup port it also runs
// a transient Jini lookup service (reggie) holding its BrokerService. Typed commands on
// standard input: post name=value..., cancel <id>, list.
// Settings: dms.broker.rmiPort (1099), dms.broker.host (localhost), dms.lookup.port (4160; 0: no lookup).
package com.dratetro.dms.broker;

import com.dratetro.dms.broker.aifprovider.BrokerService;
import com.dratetro.dms.broker.aifprovider.BrokerServiceEntry;
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.MessageType;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.utils.provider.JOB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.jini.reggie.TransientRegistrarImpl;
import net.jini.config.ConfigurationProvider;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.lease.LeaseRenewalManager;

public class BrokerServer implements Broker, BrokerService {

    /** A posted job and what its provider reported. */
    static class Job {
        final JobParameterList params = new JobParameterList();
        String state = "Queued";
        String holder = "";
        int percent = 0;
        String result = "";
        String error = "";
    }

    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final Map<String, String> providers = new LinkedHashMap<String, String>();
    private final Map<String, Callback> callbacks = new LinkedHashMap<String, Callback>();
    private final Map<String, ArrayList<MessageInfo>> messages = new LinkedHashMap<String, ArrayList<MessageInfo>>();
    private final Map<String, String> services = new LinkedHashMap<String, String>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "broker notifier");
        thread.setDaemon(true);
        return thread;
    });
    private int nextJob = 1;
    private Registry registry;
    private Object stub;
    private TransientRegistrarImpl lookup;

    /** Serves on the RMI port of GlobalBrokerCore.getInitialRMIPort(). */
    public synchronized void start() throws Exception {
        registry = LocateRegistry.createRegistry(GlobalBrokerCore.getInitialRMIPort());
        stub = UnicastRemoteObject.exportObject(this, 0);
        registry.rebind(GlobalBrokerCore.kBrokerName, (Broker) stub);
    }

    /** The broker's URL, as providers name it. */
    public static String url() {
        return "http://" + System.getProperty("dms.broker.host", "localhost") + ":8080/Broker";
    }

    /** Starts a transient lookup service on the port and registers the BrokerService there. */
    public void startLookup(int port) throws Exception {
        lookup = new Lookup(new String[] { "-", "com.sun.jini.reggie.initialUnicastDiscoveryPort=" + port,
                "com.sun.jini.reggie.initialMemberGroups=new String[] {}" });
        ServiceRegistrar registrar = (ServiceRegistrar) lookup.getServiceProxy();
        Entry[] attributes = { new BrokerServiceEntry(url()) };
        Lease lease = registrar.register(new ServiceItem(null, stub, attributes), Lease.FOREVER).getLease();
        new LeaseRenewalManager().renewUntil(lease, Lease.FOREVER, null);
    }

    /** Reggie's transient lookup service, whose constructors are protected. */
    static class Lookup extends TransientRegistrarImpl {
        Lookup(String[] config) throws Exception {
            super(ConfigurationProvider.getInstance(config), null);
        }
    }

    /** Stops answering, as a broker that went down; start() serves again with the jobs kept. */
    public synchronized void stop() throws Exception {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
        if (lookup != null) {
            lookup.destroy();
            lookup = null;
        }
    }

    /** @param assignments name=value parameters */
    public synchronized String post(String... assignments) {
        String id = "job-" + nextJob++;
        Job job = new Job();
        for (String assignment : assignments) {
            int eq = assignment.indexOf('=');
            Parameter parameter = new Parameter();
            parameter.setName(assignment.substring(0, Math.max(eq, 0)));
            parameter.setValue(assignment.substring(eq + 1));
            job.params.add(parameter);
        }
        jobs.put(id, job);
        notifyProviders(1);
        return id;
    }

    /** Cancels the job; the provider that runs it is told to abort it. */
    public synchronized String cancel(String id) {
        Job job = jobs.get(id);
        if (job == null || !(job.state.equals("Queued") || job.state.equals("Processing"))) {
            return "No queued or processing job " + id;
        }
        if (job.state.equals("Processing")) {
            messages.computeIfAbsent(job.holder, p -> new ArrayList<MessageInfo>()).add(
                    new MessageInfo("cancel-" + id, MessageType.CANCEL_JOB, "broker", job.holder, id));
            notifyProvider(job.holder, 2);
        }
        job.state = "Cancelled";
        return "Cancelled " + id;
    }

    public synchronized String describe(String id) {
        Job job = jobs.get(id);
        return id + " " + job.state + " " + job.percent + "%" + (job.holder.isEmpty() ? "" : " by " + job.holder)
                + (job.result.isEmpty() ? "" : " result=" + job.result)
                + (job.error.isEmpty() ? "" : " error=" + job.error) + " " + job.params;
    }

    public synchronized String list() {
        StringBuilder out = new StringBuilder();
        for (String id : jobs.keySet()) {
            out.append(describe(id)).append('\n');
        }
        for (Map.Entry<String, String> provider : providers.entrySet()) {
            out.append("provider ").append(provider.getKey()).append(" connected ").append(provider.getValue())
                    .append('\n');
        }
        for (String service : services.values()) {
            out.append(service).append('\n');
        }
        return out.toString();
    }

    private void notifyProviders(int reason) {
        for (String provider : callbacks.keySet()) {
            notifyProvider(provider, reason);
        }
    }

    private void notifyProvider(String provider, int reason) {
        Callback callback = callbacks.get(provider);
        if (callback != null) {
            notifier.execute(() -> {
                try {
                    callback.notify(reason);
                } catch (Exception ex) {
                    System.out.println("Could not notify " + provider + ": " + ex);
                }
            });
        }
    }

    @Override
    public synchronized DMSResult connect(String provider, CapabilitiesParameterList capabilities) {
        providers.put(provider, capabilities == null ? "" : "for " + capabilities.GetServiceName() + " " + capabilities);
        System.out.println("Provider " + provider + " connected");
        return DMSResult.errNone;
    }

    @Override
    public synchronized DMSResult status(String provider) {
        return providers.containsKey(provider) ? DMSResult.errNone : DMSResult.errProviderNotConnected;
    }

    @Override
    public synchronized void setCallback(String provider, Callback callback) {
        callbacks.put(provider, callback);
    }

    @Override
    public synchronized void requeueJobsOf(String provider) {
        boolean requeued = false;
        for (Job job : jobs.values()) {
            if (job.state.equals("Processing") && job.holder.equals(provider)) {
                job.state = "Queued";
                job.holder = "";
                job.percent = 0;
                requeued = true;
            }
        }
        if (requeued) {
            notifyProviders(3);
        }
    }

    @Override
    public synchronized Vector<JobID> listJobs(String provider, int max) {
        Vector<JobID> queued = new Vector<JobID>();
        for (Map.Entry<String, Job> job : jobs.entrySet()) {
            if (job.getValue().state.equals("Queued") && (max <= 0 || queued.size() < max)) {
                queued.add(new JobID(job.getKey()));
            }
        }
        return queued;
    }

    @Override
    public synchronized JOB acceptJob(String provider, JobID id) {
        Job job = jobs.get(id.toString());
        if (job == null || !job.state.equals("Queued")) {
            return null;
        }
        job.state = "Processing";
        job.holder = provider;
        JobInfo info = new JobInfo();
        info.iName = id.toString();
        info.setID(id);
        JOB accepted = new JOB(id, info, new JobParameterList(id));
        accepted.GetJobParams().addAll(job.params);
        return accepted;
    }

    @Override
    public synchronized void submitStatus(String provider, String jobID, int percentDone) {
        Job job = jobs.get(jobID);
        if (job != null && job.holder.equals(provider) && job.state.equals("Processing")) {
            job.percent = percentDone;
        }
    }

    @Override
    public synchronized boolean submitResults(String provider, JOB submitted) {
        Job job = jobs.get(submitted.GetJobID().toString());
        if (job == null || !job.holder.equals(provider)) {
            return false;
        }
        String error = String.valueOf(submitted.GetJobInfo().getJobError());
        Parameter result = submitted.GetJobResults().GetParameter("Result");
        job.result = (result == null || result.getValue() == null) ? "" : result.getValue();
        if (submitted.GetJobInfo().getState() == 6) {
            job.state = "Cancelled";
        } else if (!job.state.equals("Cancelled")) {
            job.state = error.isEmpty() ? "Complete" : "Failed";
            job.error = error;
        }
        return true;
    }

    @Override
    public synchronized ArrayList<MessageInfo> takeMessages(String provider) {
        ArrayList<MessageInfo> waiting = messages.remove(provider);
        return waiting == null ? new ArrayList<MessageInfo>() : waiting;
    }

    @Override
    public synchronized void disconnect(String provider, String reason) {
        providers.remove(provider);
        callbacks.remove(provider);
        System.out.println("Provider " + provider + " disconnected: " + reason);
    }

    @Override
    public synchronized void addService(String serviceName, ServiceInfo info) {
        services.put(serviceName, "service " + info);
    }

    @Override
    public synchronized void setServiceParameterList(String serviceName, ServiceParameterList input,
            ServiceParameterList output) {
        services.put(serviceName + " parameters", "service " + serviceName + " parameters " + input + ", " + output);
    }

    @Override
    public synchronized void addProvider(String serviceName, String providerName, String host,
            String applicationName, ProviderInfo info) {
        services.put(serviceName + " provider " + providerName, "service " + serviceName + " provider " + info);
    }

    public static void main(String[] args) throws Exception {
        BrokerServer broker = new BrokerServer();
        broker.start();
        int lookupPort = Integer.getInteger("dms.lookup.port", 4160);
        if (lookupPort > 0) {
            broker.startLookup(lookupPort);
        }
        System.out.println("Broker " + url() + " serving on RMI port " + GlobalBrokerCore.getInitialRMIPort()
                + (lookupPort > 0 ? ", lookup service on port " + lookupPort : ""));
        System.out.println("Commands: post name=value..., cancel <id>, list");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("post")) {
                System.out.println(broker.post(java.util.Arrays.copyOfRange(words, 1, words.length)));
            } else if (words[0].equals("cancel") && words.length == 2) {
                System.out.println(broker.cancel(words[1]));
            } else if (words[0].equals("list")) {
                System.out.print(broker.list());
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: post name=value..., cancel <id>, list");
            }
        }
    }
}
