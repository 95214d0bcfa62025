// Stand-in for the maker's DMS utilities library: a named, typed job or service parameter.
package com.dratetro.dms.utils;

import java.io.Serializable;

public class Parameter implements Serializable {

    private String name;
    private ParameterType type = ParameterType.kString;
    private String value;
    private ParameterConstraints constraints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setConstraints(ParameterConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public String toString() {
        return name + "=" + (constraints != null ? constraints : value);
    }
}
