// Stand-in for the maker's workgroup services library: the provider's logger.
package com.dratetro.dms.workgroup.services;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public interface LoggerInterface {

    /** Logs at level 1. */
    void Log(String message);

    /** Logs when level is at or under the log level. */
    void Log(String message, int level, String className, String method);

    void LogException(Exception ex);

    void SetTextArea(JTextArea area, JScrollPane scroll);

    void SetFileLogging(String path);

    void SetMaxLogLines(int areaLines, int fileLines);

    void SetLogLevel(int areaLevel, int fileLevel);

    /**
     * Lays each line out in columns: time, class, method, message (the widths),
     * the message wrapped at its width when wrap is set.
     */
    void SetAutoFormat(boolean on, int timeWidth, int classWidth, int methodWidth, int messageWidth, boolean wrap);
}
