// Stand-in for the maker's DMS utilities library: a service that a provider registers with the broker.
package com.dratetro.dms.utils;

import java.io.Serializable;
import java.util.Vector;

public class ServiceInfo implements Serializable {

    private String manufacturer;
    private String name;
    private String uiName;
    private Vector requiredParameterTypes;
    private String version;

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUIName(String uiName) {
        this.uiName = uiName;
    }

    public void setRequiredParameterTypes(Vector types) {
        requiredParameterTypes = types;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return name + " (" + uiName + ", " + manufacturer + ", version " + version + ", parameter types "
                + requiredParameterTypes + ")";
    }
}
