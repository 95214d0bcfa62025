// Stand-in for the maker's workgroup services library: the logger of a windowless provider.
package com.dratetro.dms.workgroup.services;

public class LoggerFactory {

    public static LoggerInterface GetLogger() {
        return WG_Logger.GetLogger();
    }
}
