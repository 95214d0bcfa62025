// Stand-in for the maker's DMS utilities library: a parameter that takes one of a list of values.
package com.dratetro.dms.utils;

import java.util.Vector;

public class EnumerationConstraints {

    private final ParameterConstraints constraints;

    public EnumerationConstraints(ParameterConstraints parent) {
        constraints = parent;
    }

    public void assignFromVector(Vector values) {
        constraints.values = new Vector<Object>(values);
    }

    public ParameterConstraints getConstraints() {
        return constraints;
    }
}
