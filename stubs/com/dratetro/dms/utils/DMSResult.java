// Stand-in for the maker's DMS utilities library: the result codes of the broker's calls.
package com.dratetro.dms.utils;

import java.io.Serializable;

public class DMSResult implements Serializable {

    public static final DMSResult errNone = new DMSResult(0, "OK");
    public static final DMSResult errNoJobs = new DMSResult(1, "No jobs");
    public static final DMSResult errJobNotProcessing = new DMSResult(2, "The job is not processing");
    public static final DMSResult errBrokerNotAvailable =
            new DMSResult(3, "The Production Services Engine is not available");
    public static final DMSResult errProviderNotConnected =
            new DMSResult(4, "The provider is not connected to the Production Services Engine");

    private final int code;
    private final String text;

    private DMSResult(int code, String text) {
        this.code = code;
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DMSResult && code == ((DMSResult) other).code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return text;
    }
}
