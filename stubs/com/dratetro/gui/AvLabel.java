// Stand-in for the maker's GUI library: the label of its windows.
package com.dratetro.gui;

import javax.swing.JLabel;

public class AvLabel extends JLabel {

    public AvLabel() {
    }

    public AvLabel(String text) {
        super(text);
    }
}
