// Stand-in for the maker's DMS utilities library: the kinds of message that the broker sends a provider.
package com.dratetro.dms.utils;

public enum MessageType {
    CANCEL_JOB
}
