// Stand-in for the maker's DMS utilities library: the types of a parameter's value.
package com.dratetro.dms.utils;

public enum ParameterType {
    kString, kMobID, kEnumeration
}
