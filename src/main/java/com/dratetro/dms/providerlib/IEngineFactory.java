package com.dratetro.dms.providerlib;

import com.dratetro.dms.workgroup.services.LoggerInterface;

/**
 * Made by the application: creates the engines that run its jobs.
 */
public interface IEngineFactory {

    IEngine CreateEngine(LoggerInterface logger) throws Exception;
}
