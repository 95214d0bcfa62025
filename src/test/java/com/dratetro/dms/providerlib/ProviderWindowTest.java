package com.dratetro.dms.providerlib;

import static com.dratetro.dms.providerlib.Harness.*;
import static org.junit.Assert.*;

import com.dratetro.dms.broker.BrokerServer;
import com.dratetro.gui.AvFrame;
import com.dratetro.gui.AvLabel;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProviderWindowTest {

    /**
     * The engine host key as the ini stores it, prefix included.
     */
    static final String HOST_KEY = "@2%tProduction_Services_Engine_Hostname";

    @Test
    public void firstStartCreatesIniAndAsksForSettings() throws Exception {
        ProviderWindow window = window("FirstStart", false);
        // start runs on its own thread so this test can go on to find and answer the welcome
        // dialog while start is under way.
        new Thread(window::start).start();
        JDialog welcome = dialog("This appears to be your first time running this version of FirstStart");
        AvFrame frame = field(window, "frame");
        assertEquals("FirstStart", frame.getTitle());
        assertTrue(frame.isShowing());
        String shown = texts(frame.getContentPane());
        for (String text : new String[] { "Name:", "Status:", Defs.kStatusText[0], "Start Time:", "Finished Jobs:",
                "History:", "Quit", "Settings...", "Connect", "Help" }) {
            // texts ends each text with a newline, so this demands a whole label or button text,
            // not part of one.
            assertTrue(text + " in " + shown, shown.contains(text + "\n"));
        }
        click(welcome, "OK");
        JDialog settings = dialog("Production Services Engine Hostname:");
        assertTrue(texts(settings).contains("Provider Name:\n"));
        assertTrue(texts(settings).contains("MaxJobs:\n"));
        click(settings, "Cancel");
        // connecting with no engine host asks again
        click(dialog("You must specify a name for the Production Services Engine."), "OK");
        click(dialog("Production Services Engine Hostname:"), "Cancel");

        // Both Cancels leave the engine host saved as empty.
        assertTrue(ini("FirstStart", false).contains(HOST_KEY + "=\r\n"));
        JTextArea history = field(window, "historyArea");
        await("the history", 5, () -> history.getText().contains("I am " + window.getProviderName()));
        File[] logs = new File(System.getProperty("user.home"), "FirstStart/logs").listFiles();
        // Exactly one log file is made under the application's folder in the new home.
        assertEquals(1, logs.length);
        close(window);
    }

    @Test
    public void settingsDialogSavesOnOkOnly() throws Exception {
        ProviderWindow window = window("Settings", false, "@1%tProvider_Name=Before", HOST_KEY + "=localhost",
                "@5%?MaxJobs=1");
        window.setAutoConnect(false);
        window.start();
        AvFrame frame = field(window, "frame");

        click(frame.getContentPane(), "Settings...");
        JDialog settings = dialog("Provider Name:");
        List<JTextField> fields = all(settings.getContentPane(), JTextField.class);
        // The first text field is the provider name; it is set on the event thread.
        SwingUtilities.invokeAndWait(() -> fields.get(0).setText("After"));
        click(settings, "Cancel");
        await("the dialog to close", 5, () -> !settings.isShowing());
        // Cancel keeps the old name in the ini.
        assertTrue(ini("Settings", false).contains("@1%tProvider_Name=Before"));

        click(frame.getContentPane(), "Settings...");
        JDialog again = dialog("Provider Name:");
        SwingUtilities.invokeAndWait(() -> all(again.getContentPane(), JTextField.class).get(0).setText("After"));
        click(again, "OK");
        AvLabel name = field(window, "nameLabel");
        await("the new name", 5, () -> name.getText().equals("After"));
        assertTrue(ini("Settings", false).contains("@1%tProvider_Name=After\r\n"));
        close(window);
    }

    @Test
    public void iniTurnsAutomaticConnectOff() throws Exception {
        ProviderWindow window = window("Manual", false, "@1%tProvider_Name=Manual", HOST_KEY + "=localhost",
                "@3%yAutomatically_Connect=FALSE");
        window.start();
        AvLabel status = field(window, "statusLabel");
        JButton button = field(window, "connectButton");
        assertEquals(Defs.kStatusText[0], status.getText());
        assertEquals("Connect", button.getText());
        assertTrue(button.isEnabled());
        close(window);
    }

    @Test
    public void oldSettingsAreRewrittenAtStart() throws Exception {
        ProviderWindow window = window("Old", true, "@1%tProvider_Name=P", "@2%tMedia_Services_Engine_Hostname=one",
                "@6%tSecondary_Media_Services_Engine_Hostname=two",
                "@7%tTertiary_Media_Services_Engine_Hostname=three", "@5%?MaxJobs=40");
        window.setAutoConnect(false);
        window.start();
        String ini = ini("Old", true);
        assertFalse(ini, ini.contains("Media"));
        assertTrue(ini, ini.contains(HOST_KEY + "=one\r\n"));
        assertTrue(ini, ini.contains("@6%tSecondary_Production_Services_Engine_Hostname=two\r\n"));
        assertTrue(ini, ini.contains("@7%tTertiary_Production_Services_Engine_Hostname=three\r\n"));
        // MaxJobs 40 in the ini is read as 16.
        assertEquals(16, window.getMaxJobs());
    }

    @Test
    public void oldestBrokerKeyMovesAndMaxJobsHasAFloor() throws Exception {
        ProviderWindow window = window("Oldest", true, "@1%tProvider_Name=P", "@2%tDMS_Broker_Computer_Name=host",
                "@5%?MaxJobs=0");
        window.initIniFile();
        window.loadSettings();
        // The oldest host key is removed and its value written last under the current key, while
        // the stored MaxJobs stays 0.
        assertEquals("@1%tProvider_Name=P\r\n@5%?MaxJobs=0\r\n" + HOST_KEY + "=host\r\n", ini("Oldest", true));
        // The 0 from the ini is read as 1.
        assertEquals(1, window.getMaxJobs());
    }

    @Test
    public void emptyProviderNameIsGeneratedAndSaved() throws Exception {
        ProviderWindow window = window("Generated", true, "@1%tProvider_Name=", HOST_KEY + "=h", "@5%?MaxJobs=1");
        window.initIniFile();
        window.loadSettings();
        String name = window.getProviderName();
        // An empty name becomes the local host name, the application name and four digits, and is
        // written back to the ini.
        assertTrue(name, name.matches(InetAddress.getLocalHost().getHostName() + "_Generated_\\d{4}"));
        assertTrue(ini("Generated", true).contains("@1%tProvider_Name=" + name + "\r\n"));
    }

    @Test
    public void checkSettingsWantsHostThenName() throws Exception {
        ProviderWindow window = window("Check", true, "@1%tProvider_Name=P", HOST_KEY + "=");
        window.initIniFile();
        assertFalse(window.CheckSettings());
        // Each window call makes a new home, so each check reads only its own ini: empty host,
        // then empty name, then both set.
        window = window("Check", true, "@1%tProvider_Name=", HOST_KEY + "=h");
        window.initIniFile();
        assertFalse(window.CheckSettings());
        window = window("Check", true, "@1%tProvider_Name=P", HOST_KEY + "=h");
        window.initIniFile();
        assertTrue(window.CheckSettings());
    }

    @Test
    public void helpWithNoEngineSaysSo() throws Exception {
        ProviderWindow window = window("Help", false, "@1%tProvider_Name=P", HOST_KEY + "=localhost");
        window.setAutoConnect(false);
        window.start();
        AvFrame frame = field(window, "frame");
        click(frame.getContentPane(), "Help");
        click(dialog("The Production Services Engine host is not yet connected. Please wait and try again."), "OK");
        close(window);
    }

    @Test
    public void windowServiceConnectsByItself() throws Exception {
        BrokerServer broker = broker(0);
        ProviderWindow window = window("Service", true);
        window.start();
        assertNull(field(window, "frame"));
        // With no ini given, the service writes localhost as its engine host and connects to the
        // broker started just above.
        assertTrue(ini("Service", true).contains(HOST_KEY + "=localhost\r\n"));
        await("the provider at the broker", 20,
                () -> broker.list().contains("provider " + window.getProviderName() + " connected"));
        close(window);
        broker.stop();
    }
}
