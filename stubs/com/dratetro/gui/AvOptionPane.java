// Stand-in for the maker's GUI library: its message and confirm dialogs, as JOptionPane's.
package com.dratetro.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

public class AvOptionPane {

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType,
            int messageType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    public static void showMessageDialog(Component parent, Object message, int messageType) {
        showMessageDialog(parent, message, "Message", messageType);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }
}
