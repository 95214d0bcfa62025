// Stand-in for the maker's utilities library: a settings file of key=value lines,
// keys written @<order>%<kind><Name> (kind t text, y yes/no, ? number), and its dialog.
package com.dratetro.utils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class IniFile {

    private final File file;
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private boolean createdNew = false;

    public IniFile(String path, String defaultContent) {
        this(path, defaultContent, false);
    }

    /** alwaysNew: the file starts from the default content at every start. */
    public IniFile(String path, String defaultContent, boolean alwaysNew) {
        file = new File(path);
        create(alwaysNew || !file.exists() ? defaultContent : null);
    }

    /** Uses the fallback file where the file's folder can't be written. */
    public IniFile(String path, String fallbackPath, String defaultContent) {
        File folder = new File(path).getParentFile();
        folder.mkdirs();
        file = new File(folder.canWrite() ? path : fallbackPath);
        create(file.exists() ? null : defaultContent);
    }

    private void create(String content) {
        if (content != null) {
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
                createdNew = true;
            } catch (IOException ex) {
                System.err.println("Could not write " + file + ": " + ex);
            }
        }
        Load();
    }

    public void Load() {
        values.clear();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException ex) {
            System.err.println("Could not read " + file + ": " + ex);
        }
    }

    public void Save() {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            content.append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
        }
        try {
            Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            System.err.println("Could not write " + file + ": " + ex);
        }
    }

    /** @return the value, or null when the key is absent */
    public String GetValue(String key) {
        return values.get(key);
    }

    /** @return the value as a number, or -1 when it is absent or not a number */
    public int GetIntValue(String key) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public void SetValue(String key, String value) {
        values.put(key, value);
    }

    public void RemoveProperty(String key) {
        values.remove(key);
    }

    /** @return true when the file was made from the default content */
    public boolean CreatedNew() {
        return createdNew;
    }

    /**
     * Shows a modal dialog with a field for each key, in the keys' order.
     *
     * @return true when the user pressed OK: the fields' values are set, not saved
     */
    public boolean UpdateWithDialog(Frame owner, String title, String dialogHelpTopic, String helpTopic) {
        JDialog dialog = new JDialog(owner, title, true);
        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 5));
        List<String> keys = new ArrayList<String>(values.keySet());
        keys.sort(Comparator.comparingInt(IniFile::order));
        List<JComponent> editors = new ArrayList<JComponent>();
        for (String key : keys) {
            String value = values.get(key);
            char kind = key.matches("@\\d+%.+") ? key.charAt(key.indexOf('%') + 1) : 't';
            JComponent editor;
            if (kind == 'y') {
                editor = new JCheckBox("", value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
            } else if (kind == '?') {
                editor = new JSpinner(new SpinnerNumberModel(GetIntValue(key), Integer.MIN_VALUE,
                        Integer.MAX_VALUE, 1));
            } else {
                editor = new JTextField(value, 20);
            }
            String name = key.substring(key.indexOf('%') + 1 + (key.startsWith("@") ? 1 : 0));
            fields.add(new JLabel(name.replace('_', ' ') + ":"));
            fields.add(editor);
            editors.add(editor);
        }
        boolean[] ok = { false };
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            ok[0] = true;
            dialog.dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.add(fields, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        if (ok[0]) {
            for (int i = 0; i < keys.size(); i++) {
                JComponent editor = editors.get(i);
                String value = (editor instanceof JCheckBox) ? (((JCheckBox) editor).isSelected() ? "TRUE" : "FALSE")
                        : (editor instanceof JSpinner) ? ((JSpinner) editor).getValue().toString()
                                : ((JTextField) editor).getText().trim();
                values.put(keys.get(i), value);
            }
        }
        return ok[0];
    }

    private static int order(String key) {
        return key.matches("@\\d+%.*") ? Integer.parseInt(key.substring(1, key.indexOf('%'))) : Integer.MAX_VALUE;
    }
}
