// Stand-in for the maker's remoting library: how providers find the Jini lookup service.
package com.dratetro.workgroup.remoting;

import net.jini.core.discovery.LookupLocator;
import net.jini.discovery.DiscoveryManagement;
import net.jini.discovery.LookupLocatorDiscovery;

public class DiscoveryConfiguration {

    /** Unicast discovery at the settings dms.lookup.host (localhost) and dms.lookup.port (4160). */
    public static DiscoveryManagement getDiscoveryManager() {
        LookupLocator locator = new LookupLocator(System.getProperty("dms.lookup.host", "localhost"),
                Integer.getInteger("dms.lookup.port", 4160));
        return new LookupLocatorDiscovery(new LookupLocator[] { locator });
    }
}
