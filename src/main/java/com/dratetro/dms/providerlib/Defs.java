/*
 * Maps provider status codes to display texts: a code is an index into kStatusText, so each
 * entry's position is its code.
 */
package com.dratetro.dms.providerlib;

/**
 * Texts of the provider's status codes.
 */
public class Defs {

    /**
     * Codes run from 0 to 24. A code outside that range throws ArrayIndexOutOfBoundsException on
     * lookup, and inserting or removing an entry shifts every later code.
     */
    public static final String[] kStatusText = {
            /* 0 */ "Not connected",
            /* 1 */ "Connecting to the Production Services Engine",
            /* 2 */ "Connected, waiting for a job",
            /* 3 */ "Processing a job",
            /* 4 */ "Job finished",
            /* 5 */ "Job failed",
            /* 6 */ "Disconnecting",
            /* 7 */ "Error from the Production Services Engine",
            /* 8 */ "Reconnecting to the Production Services Engine",
            /* 9 */ "Getting the job list",
            /* 10 */ "Could not get the job",
            /* 11 */ "Could not submit the results",
            /* 12 */ "Submitting the results",
            /* 13 */ "Accepting a job",
            /* 14 */ "Unknown status",
            /* 15 */ "Waiting for the engine",
            /* 16 */ "Engine ready",
            /* 17 */ "Connecting",
            /* 18 */ "Processing several jobs",
            /* 19 */ "Stopping the jobs",
            /* 20 */ "Job cancelled",
            /* 21 */ "Job aborted",
            /* 22 */ "Engine initialization failed",
            /* 23 */ "Settings error",
            /* 24 */ "Shutting down" };
}
