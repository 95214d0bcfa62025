// Stand-in for the maker's workgroup services library: a logger that writes to
// a text area (or the console when it has none) and to a log file.
package com.dratetro.dms.workgroup.services;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class WG_Logger implements LoggerInterface {

    private JTextArea area;
    private String filePath;
    private int areaLines = 500;
    private int fileLines = 10000;
    private int writtenFileLines = 0;
    private int areaLevel = 1;
    private int fileLevel = 1;
    private boolean autoFormat = false;
    private int[] widths = { 0, 0, 0, 0 };
    private boolean wrap = false;

    public static LoggerInterface GetLogger() {
        return new WG_Logger();
    }

    @Override
    public void Log(String message) {
        Log(message, 1, "", "");
    }

    @Override
    public synchronized void Log(String message, int level, String className, String method) {
        String line = format(message, className, method);
        if (level <= areaLevel) {
            if (area == null) {
                System.out.println(line);
            } else {
                // on the caller's thread, as the window is built off the event thread
                append(line);
            }
        }
        if (level <= fileLevel && filePath != null) {
            // start the file again once it holds its maximum of lines
            boolean restart = writtenFileLines >= fileLines;
            try (FileWriter out = new FileWriter(filePath, !restart)) {
                out.write(line + System.lineSeparator());
                writtenFileLines = restart ? 1 : writtenFileLines + 1;
            } catch (IOException ex) {
                System.err.println("Could not write " + filePath + ", file logging stops: " + ex);
                filePath = null;
            }
        }
    }

    private String format(String message, String className, String method) {
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        if (!autoFormat) {
            return time + " " + message;
        }
        String head = pad(time, widths[0]) + pad(className, widths[1]) + pad(method, widths[2]);
        if (!wrap || widths[3] <= 0) {
            return head + message;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < message.length(); i += widths[3]) {
            out.append(i == 0 ? head : "\n" + " ".repeat(head.length()));
            out.append(message, i, Math.min(message.length(), i + widths[3]));
        }
        return out.toString();
    }

    private static String pad(String text, int width) {
        if (text == null) {
            text = "";
        }
        if (text.length() >= width) {
            text = text.substring(0, Math.max(0, width - 1));
        }
        return String.format("%-" + Math.max(1, width) + "s", text);
    }

    private void append(String line) {
        area.append(line + "\n");
        int extra = area.getLineCount() - 1 - areaLines;
        if (extra > 0) {
            try {
                area.replaceRange("", 0, area.getLineEndOffset(extra - 1));
            } catch (BadLocationException ex) {
                // the text changed meanwhile: trimmed on the next line
            }
        }
        area.setCaretPosition(area.getDocument().getLength());
    }

    @Override
    public void LogException(Exception ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        Log(trace.toString());
    }

    @Override
    public void SetTextArea(JTextArea area, JScrollPane scroll) {
        this.area = area;
    }

    @Override
    public void SetFileLogging(String path) {
        filePath = path;
        writtenFileLines = 0;
    }

    @Override
    public void SetMaxLogLines(int areaLines, int fileLines) {
        this.areaLines = areaLines;
        this.fileLines = fileLines;
    }

    @Override
    public void SetLogLevel(int areaLevel, int fileLevel) {
        this.areaLevel = areaLevel;
        this.fileLevel = fileLevel;
    }

    @Override
    public void SetAutoFormat(boolean on, int timeWidth, int classWidth, int methodWidth, int messageWidth,
            boolean wrap) {
        autoFormat = on;
        widths = new int[] { timeWidth, classWidth, methodWidth, messageWidth };
        this.wrap = wrap;
    }
}
