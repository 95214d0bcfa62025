// Stand-in for the maker's broker library: a provider's connection to the broker,
// which passes the broker's notifications on to the provider.
package com.dratetro.dms.broker;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class BrokerProxy {

    private final Broker broker;
    private final String provider;
    private Broker.Callback callback;

    public BrokerProxy(Broker broker, String provider) {
        this.broker = broker;
        this.provider = provider;
    }

    public Broker getBroker() {
        return broker;
    }

    public synchronized void SetCallBack(Notifiable target) {
        close();
        callback = new Broker.Callback() {
            @Override
            public void notify(int reason) {
                target.notify(reason);
            }
        };
        try {
            broker.setCallback(provider, (Broker.Callback) UnicastRemoteObject.exportObject(callback, 0));
        } catch (RemoteException ex) {
            System.err.println("Could not register for the broker's notifications: " + ex);
        }
    }

    /** Stops taking notifications. */
    public synchronized void close() {
        if (callback != null) {
            try {
                UnicastRemoteObject.unexportObject(callback, true);
            } catch (NoSuchObjectException ex) {
                // not exported: nothing to stop
            }
            callback = null;
        }
    }
}
