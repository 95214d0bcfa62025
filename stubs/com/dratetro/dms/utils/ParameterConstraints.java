// Stand-in for the maker's DMS utilities library: the values that a parameter may take.
package com.dratetro.dms.utils;

import java.io.Serializable;
import java.util.Vector;

public class ParameterConstraints implements Serializable {

    Vector<Object> values = new Vector<Object>();

    @Override
    public String toString() {
        return values.toString();
    }
}
