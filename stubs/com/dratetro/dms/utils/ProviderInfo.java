// Stand-in for the maker's DMS utilities library: a provider that registers with the broker.
package com.dratetro.dms.utils;

import java.io.Serializable;

public class ProviderInfo implements Serializable {

    private String applicationName;
    private String machineName;
    private String machineIP;
    private String providerName;
    private String uiServiceName;

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setMachineIP(String machineIP) {
        this.machineIP = machineIP;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setUIServiceName(String uiServiceName) {
        this.uiServiceName = uiServiceName;
    }

    @Override
    public String toString() {
        return providerName + " on " + machineName + " (" + machineIP + "), application " + applicationName
                + ", service " + uiServiceName;
    }
}
