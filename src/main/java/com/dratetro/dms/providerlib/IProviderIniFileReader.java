package com.dratetro.dms.providerlib;

/**
 * Reads the provider's ini file again and applies it.
 */
public interface IProviderIniFileReader {

    void GetSettings();
}
