package com.dratetro.dms.providerlib;

/**
 * The provider's settings, as the poll loop reads them.
 */
public interface IProviderConfiguration {

    /**
     * False while the engine host name or the provider name is empty.
     */
    boolean CheckSettings();

    void DoSettings();

    boolean getAutoconnect();

    int getDebugOutput();

    IEngineFactory getEngineFactory();

    String getEngineHostname();

    int getMaxJobs();

    void setMaxJobs(int maxJobs);

    String getProviderName();
}
