// Stand-in for the maker's GUI library: a JFrame with helpers for buttons, layout and keys.
package com.dratetro.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;

public class AvFrame extends JFrame {

    private static final int MIN_WIDTH = 560;

    public AvFrame() {
        // closing asks the application first, through its window listener
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    public JButton NewButton(String text, Icon icon) {
        return new JButton(text, icon);
    }

    public GridBagConstraints SetUpGBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx,
            double weighty, int fill, int anchor, int top, int left, int bottom, int right) {
        return new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
                new Insets(top, left, bottom, right), 0, 0);
    }

    /**
     * Sizes the frame to its content, at least the width of the maker's windows, so that
     * buttons whose texts grow keep their row; centres it on the component, or on the screen.
     */
    public void PositionWindow(Component relativeTo) {
        pack();
        setSize(Math.max(getWidth(), MIN_WIDTH), getHeight());
        setLocationRelativeTo(relativeTo);
    }

    public void SetWindowIcon(String path) {
        if (new File(path).isFile()) {
            setIconImage(new ImageIcon(path).getImage());
        }
    }

    /** Tab moves through the controls in the order given; the first focus goes to initial. */
    public void SetUpFocus(JComponent[] controls, JComponent initial) {
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public Component getComponentAfter(Container root, Component current) {
                int i = Arrays.asList(controls).indexOf(current);
                return i < 0 ? super.getComponentAfter(root, current) : controls[(i + 1) % controls.length];
            }

            @Override
            public Component getComponentBefore(Container root, Component current) {
                int i = Arrays.asList(controls).indexOf(current);
                return i < 0 ? super.getComponentBefore(root, current)
                        : controls[(i + controls.length - 1) % controls.length];
            }

            @Override
            public Component getDefaultComponent(Container root) {
                return initial;
            }
        });
    }

    /** Enter presses ok, Escape cancel and F1 help. */
    public void SetOKCancelHelp(JButton ok, JButton cancel, JButton help) {
        getRootPane().setDefaultButton(ok);
        bindKey(KeyEvent.VK_ESCAPE, cancel);
        bindKey(KeyEvent.VK_F1, help);
    }

    private void bindKey(int key, JButton button) {
        if (button == null) {
            return;
        }
        String name = "press" + key;
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), name);
        getRootPane().getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                button.doClick();
            }
        });
    }
}
