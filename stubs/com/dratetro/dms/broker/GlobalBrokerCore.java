// Stand-in for the maker's broker library: where the broker's RMI registry listens.
package com.dratetro.dms.broker;

public class GlobalBrokerCore {

    /** The name the broker is bound under in its registry. */
    public static final String kBrokerName = "Broker";

    /** The setting dms.broker.rmiPort, 1099 by default. */
    public static int getInitialRMIPort() {
        return Integer.getInteger("dms.broker.rmiPort", 1099);
    }
}
