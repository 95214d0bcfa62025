package com.dratetro.dms.providerlib;

/**
 * Shows the provider's connection and job status; the codes index
 * {@link Defs#kStatusText}.
 */
public interface IProviderStatus {

    void SetConnected(boolean connected);

    /** 0 disconnected, 1 connecting, 2 connected */
    void SetConnectState(int state);

    void SetStatus(int status);

    void SetStatus(int status, String info);

    void setConnectIntiated(boolean flag);
}
