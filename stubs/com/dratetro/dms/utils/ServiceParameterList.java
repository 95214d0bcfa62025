// Stand-in for the maker's DMS utilities library: the input or output parameters of a service.
package com.dratetro.dms.utils;

import java.io.Serializable;
import java.util.Vector;

public class ServiceParameterList implements Serializable {

    private final int version;
    private final Vector parameters;
    /** 0 input, 1 output */
    private final int direction;
    private String serviceName;

    public ServiceParameterList(int version, Vector parameters, int direction) {
        this.version = version;
        this.parameters = parameters;
        this.direction = direction;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return (direction == 0 ? "input " : "output ") + parameters + " of " + serviceName + " v" + version;
    }
}
