/*
 * Copies one file to another in chunks of about a hundredth of its size, updating percentDone
 * after each chunk and pausing between chunks. kill() makes a running copy throw before its next
 * write. The source, target and pause come from the job's parameters through value(), with
 * defaults when absent.
 */
package com.dratetro.example;

import com.dratetro.dms.providerlib.IEngine;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Copies the file named by the job's "source" parameter to "target", a
 * hundredth at a time, waiting "delay" milliseconds (0 unless given) after each.
 */
public class CopyEngine implements IEngine {

    /**
     * Never cleared, so once killed, every later job on this engine aborts at its first chunk.
     */
    private volatile boolean killed = false;
    private volatile int percentDone = 0;

    @Override
    public void setName(String name) {
        // a copy has no use for the provider's name
    }

    @Override
    public boolean isReadyToConnect() {
        return true;
    }

    @Override
    public void kill() {
        killed = true;
    }

    @Override
    public Vector getSettings() {
        Vector<String> settings = new Vector<String>();
        settings.add("copy");
        return settings;
    }

    @Override
    public int getPercentDone() {
        return percentDone;
    }

    @Override
    public String runJob(JobParameterList params) throws Exception {
        percentDone = 0;
        File source = new File(value(params, "source", ""));
        File target = new File(value(params, "target", ""));
        // A non-numeric delay throws NumberFormatException here, before any file is opened.
        long delay = Long.parseLong(value(params, "delay", "0"));
        // Checked before the output stream opens, so a missing source leaves the target untouched.
        if (!source.isFile()) {
            throw new Exception("Source file not found: " + source);
        }
        long size = source.length();
        // A hundredth of the file, at least 1 byte and at most 1 MiB: 5,000 bytes give a 50-byte
        // buffer, and 50 bytes give a 1-byte buffer.
        byte[] buffer = new byte[(int) Math.max(1, Math.min(size / 100, 1 << 20))];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            long copied = 0;
            for (int n; (n = in.read(buffer)) > 0;) {
                if (killed) {
                    throw new Exception("Copy aborted");
                }
                out.write(buffer, 0, n);
                copied += n;
                // Integer division rounds down: 150 of 5,000 bytes gives 3.
                percentDone = (int) (copied * 100 / size);
                Thread.sleep(delay);
            }
        }
        // An empty file never enters the loop, so this is what reports 100 for it.
        percentDone = 100;
        return target.getPath();
    }

    private static String value(JobParameterList params, String name, String otherwise) {
        Parameter parameter = params.GetParameter(name);
        return (parameter == null || parameter.getValue() == null) ? otherwise : parameter.getValue();
    }
}
