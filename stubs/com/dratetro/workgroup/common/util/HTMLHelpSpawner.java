// Stand-in for the maker's workgroup library: opens a help page in the browser.
package com.dratetro.workgroup.common.util;

import java.awt.Desktop;
import java.awt.Frame;
import java.net.URI;

import javax.swing.JOptionPane;

public class HTMLHelpSpawner {

    /** Opens http://host:port/path in the desktop's browser, else through xdg-open. */
    public static void openWebsite(Frame parent, String host, String path, String port) {
        String url = "http://" + host + ":" + port + "/" + path;
        System.out.println("Opening help " + url);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                new ProcessBuilder("xdg-open", url).inheritIO().start();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent, "Could not open " + url + ": " + ex, "Help",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
