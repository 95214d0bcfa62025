// Stand-in for the maker's DMS utilities library: what a provider offers the broker.
package com.dratetro.dms.utils;

import java.util.Vector;

public class CapabilitiesParameterList extends Vector<Parameter> {

    private String serviceName;
    private String providerName;

    public String GetServiceName() {
        return serviceName;
    }

    public void SetServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String GetProviderName() {
        return providerName;
    }

    public void SetProviderName(String providerName) {
        this.providerName = providerName;
    }
}
