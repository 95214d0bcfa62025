// Stand-in for the maker's broker library: the service that windowless providers
// find through Jini and register with.
package com.dratetro.dms.broker.aifprovider;

import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BrokerService extends Remote {

    void addService(String serviceName, ServiceInfo info) throws RemoteException;

    void setServiceParameterList(String serviceName, ServiceParameterList input, ServiceParameterList output)
            throws RemoteException;

    void addProvider(String serviceName, String providerName, String host, String applicationName,
            ProviderInfo info) throws RemoteException;
}
