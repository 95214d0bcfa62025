// Stand-in for the maker's broker library: the Jini attribute that carries the broker's URL.
package com.dratetro.dms.broker.aifprovider;

import net.jini.entry.AbstractEntry;

public class BrokerServiceEntry extends AbstractEntry {

    public String m_brokerURL;

    public BrokerServiceEntry() {
    }

    public BrokerServiceEntry(String brokerURL) {
        m_brokerURL = brokerURL;
    }
}
