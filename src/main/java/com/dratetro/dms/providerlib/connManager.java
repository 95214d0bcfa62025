package com.dratetro.dms.providerlib;

import com.dratetro.dms.workgroup.services.LoggerInterface;

/**
 * The connection manager that the windows and services hold: the poll loop
 * under the names they call.
 */
public class connManager extends pollManager {

    public connManager(IProviderConfiguration settings, IProviderStatus status, LoggerInterface logger,
            String serviceName) {
        super(settings, status, logger, serviceName);
    }

    public connManager(IProviderConfiguration settings, LoggerInterface logger, String serviceName) {
        super(settings, logger, serviceName);
    }

    /** Connects to the broker given to setBroker, on its own thread, since activate may sleep. */
    public void start() {
        // The thread reads the URLs and name when it runs, so setBroker must come first. A second
        // call starts another connect, and polling goes on under a new loop.
        new Thread(() -> activate(_url1, _url2, _url3, _providerName), "connManager").start();
    }

    public boolean isConnected() {
        return is_Running();
    }
}
