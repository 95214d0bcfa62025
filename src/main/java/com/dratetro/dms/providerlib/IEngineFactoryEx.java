package com.dratetro.dms.providerlib;

/**
 * An engine factory that holds resources to release when the provider quits.
 */
public interface IEngineFactoryEx extends IEngineFactory {

    /**
     * Called when the provider quits; the factory releases what it holds here.
     */
    void Destroy();
}
