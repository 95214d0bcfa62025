package com.dratetro.dms.providerlib;

import static com.dratetro.dms.providerlib.Harness.*;
import static org.junit.Assert.*;

import com.dratetro.dms.broker.BrokerServer;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.MessageType;
import com.dratetro.gui.AvFrame;
import com.dratetro.gui.AvLabel;
import com.dratetro.example.CopyEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Providers of the copy example with the broker stand-in. */
public class JobsTest {

    static BrokerServer broker;
    static File source;
    /**
     * 1 << 20 is 1,048,576 bytes, enough for a delayed copy to be caught part way.
     */
    static byte[] content = new byte[1 << 20];

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = broker(0);
        // A fixed seed gives the same bytes on every run, so a failed comparison can be repeated.
        new Random(1).nextBytes(content);
        source = Files.createTempFile("source", ".bin").toFile();
        Files.write(source.toPath(), content);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * Writes the name, localhost as the engine host and MaxJobs to the ini, then waits up to 20
     * seconds for the broker to list the provider as connected.
     */
    static ProviderWindow connected(String name, boolean service, int maxJobs) throws Exception {
        ProviderWindow window = window(name, service, "@1%tProvider_Name=" + name,
                "@2%tProduction_Services_Engine_Hostname=localhost", "@5%?MaxJobs=" + maxJobs);
        window.start();
        await(name + " connected", 20, () -> broker.list().contains("provider " + name + " connected"));
        return window;
    }

    /**
     * The target sits next to the source in the temp folder; the returned id is what describe and
     * cancel take, and the tests that must catch a job mid-copy pass the larger delays.
     */
    static String copy(String target, int delay) {
        return broker.post("source=" + source, "target=" + new File(source.getParent(), target), "delay=" + delay);
    }

    /**
     * A plain substring test, so callers pad texts with spaces, as in " Complete 100% ", to match
     * whole words.
     */
    static boolean shows(String id, String text) {
        return broker.describe(id).contains(text);
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        ProviderWindow window = connected("Connect", false, 1);
        AvLabel status = field(window, "statusLabel");
        JButton button = field(window, "connectButton");
        await("waiting for a job", 10,
                () -> status.getText().equals(Defs.kStatusText[2]) && button.getText().equals("Disconnect"));
        // The poll loop must be running before the disconnect, or the loop starts afterwards and
        // reconnects by itself.
        awaitPollLoop(window);
        click(button.getParent(), "Disconnect");
        // The trailing space matches this provider's line in any state, so its absence means the
        // broker dropped it.
        await("disconnected", 10,
                () -> button.getText().equals("Connect") && !broker.list().contains("provider Connect "));
        // Harness.close would disconnect again, so only the frame is disposed, on the event
        // thread.
        AvFrame frame = field(window, "frame");
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void connectWaitsForTheEngineOffTheEventThread() throws Exception {
        ProviderWindow window = window("Later", false, "@1%tProvider_Name=Later",
                "@2%tProduction_Services_Engine_Hostname=localhost");
        // With automatic connect off, only the button click below starts the connect.
        window.setAutoConnect(false);
        AtomicBoolean asked = new AtomicBoolean();
        // getAndSet returns the old value, so the first call answers false and every later one
        // true, making the connect wait for the engine.
        window.setEngineFactory(logger -> new CopyEngine() {
            @Override
            public boolean isReadyToConnect() {
                // not ready when first asked
                return asked.getAndSet(true);
            }
        });
        window.start();
        JButton button = field(window, "connectButton");
        click(button.getParent(), "Connect");
        await("the engine asked", 5, asked::get);
        // A task posted to the event thread runs only if the thread isn't stuck in the connect
        // that is waiting for the engine.
        AtomicBoolean handled = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> handled.set(true));
        await("the event thread", 5, handled::get);
        await("connected", 20, () -> {
            // Interrupting the library's threads in doConnect cuts short any sleep there, so the
            // retry comes quickly.
            wake("doConnect");
            return broker.list().contains("provider Later connected");
        });
        close(window);
    }

    @Test
    public void noBrokerShowsTheError() throws Exception {
        String port = System.getProperty("dms.broker.rmiPort");
        // Nothing listens on a fresh free port, so the connect must fail; the finally block
        // restores the shared broker's port.
        System.setProperty("dms.broker.rmiPort", Integer.toString(freePort()));
        try {
            ProviderWindow window = window("NoBroker", false, "@1%tProvider_Name=NoBroker",
                    "@2%tProduction_Services_Engine_Hostname=localhost");
            window.start();
            AvLabel status = field(window, "statusLabel");
            AvLabel info = field(window, "infoLabel");
            await("the error", 10, () -> status.getText().equals(Defs.kStatusText[7])
                    && info.getText().equals("The Production Services Engine is not available"));
            close(window);
        } finally {
            System.setProperty("dms.broker.rmiPort", port);
        }
    }

    @Test
    public void processesTwoJobsAtOnce() throws Exception {
        ProviderWindow window = connected("Two", false, 2);
        // Records every status text from here on, so a status shown only briefly is still seen by
        // the check below.
        List<String> statuses = textsOf(field(window, "statusLabel"));
        String first = copy("first.bin", 30);
        String second = copy("second.bin", 30);
        // [1-9]\d? matches 1 to 99, so 0% and 100% don't count; the broker must show progress
        // mid-copy.
        await("percent done at the broker", 10, () -> broker.describe(first).matches(".* Processing [1-9]\\d?% .*"));
        await("both copies", 20, () -> shows(first, " Complete 100% ") && shows(second, " Complete 100% "));
        assertTrue(statuses.contains(Defs.kStatusText[18]));
        for (String name : new String[] { "first.bin", "second.bin" }) {
            File target = new File(source.getParent(), name);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        }
        assertTrue(shows(first, "result=" + new File(source.getParent(), "first.bin")));
        AvLabel finished = field(window, "finishedJobsLabel");
        // Both jobs count as finished in the window, not just at the broker.
        await("2 finished jobs", 10, () -> finished.getText().equals("2"));
        JTextArea history = field(window, "historyArea");
        assertTrue(history.getText().contains("Job " + second + " finished"));
        close(window);
    }

    @Test
    public void missingSourceFailsTheJob() throws Exception {
        ProviderWindow window = connected("Missing", true, 1);
        // No delay is given; the job fails at once because the source doesn't exist.
        String id = broker.post("source=/no/such/file", "target=" + new File(source.getParent(), "none"));
        await("the failure", 20, () -> shows(id, " Failed 100% by Missing error=Source file not found: /no/such/file"));
        close(window);
    }

    @Test
    public void cancelAbortsTheJobAndTheNextRuns() throws Exception {
        ProviderWindow window = connected("Cancel", false, 1);
        List<String> statuses = textsOf(field(window, "statusLabel"));
        String slow = copy("slow.bin", 50);
        await("the copy under way", 10, () -> broker.describe(slow).matches(".* Processing [1-9]\\d?% .*"));
        broker.cancel(slow);
        JTextArea history = field(window, "historyArea");
        // The abort reaches the history as the job's failure.
        await("the abort", 10, () -> history.getText().contains("Job " + slow + " failed: Copy aborted"));
        assertTrue(statuses.contains(Defs.kStatusText[20]));
        assertTrue(shows(slow, " Cancelled "));
        // A target shorter than the source shows the copy stopped part way rather than running to
        // its end.
        assertTrue(new File(source.getParent(), "slow.bin").length() < content.length);
        // With MaxJobs at 1, this job completes only if the cancelled one gave back its slot.
        String next = copy("next.bin", 0);
        await("the next job", 20, () -> shows(next, " Complete 100% "));
        close(window);
    }

    @Test
    public void cancelOfAJobNotHeldLeavesTheRunningOne() throws Exception {
        ProviderWindow window = connected("NotHeld", true, 1);
        String id = copy("held.bin", 20);
        await("the copy under way", 10, () -> shows(id, " Processing "));
        connManager connMgr = field(window, "connMgr");
        // A cancel for an id the provider doesn't hold, sent straight to the connection manager,
        // must leave the running copy untouched.
        connMgr.HandleMessage(new MessageInfo("m1", MessageType.CANCEL_JOB, "broker", "NotHeld", "job-none"));
        await("the copy", 20, () -> shows(id, " Complete 100% "));
        close(window);
    }

    @Test
    public void reconnectsAndSubmitsWhatFinishedMeanwhile() throws Exception {
        ProviderWindow window = connected("Reconnect", false, 1);
        AvLabel status = field(window, "statusLabel");
        String id = copy("meanwhile.bin", 30);
        await("the copy under way", 10, () -> broker.describe(id).matches(".* Processing [1-9]\\d?% .*"));
        // The broker goes away mid-copy; the copy goes on locally and its result must wait.
        broker.stop();
        await("the error", 10, () -> status.getText().equals(Defs.kStatusText[7]));
        File target = new File(source.getParent(), "meanwhile.bin");
        // The file is whole while the broker is still down, so its result can only arrive after
        // the reconnect.
        await("the copy", 10, () -> target.length() == content.length);
        broker.start();
        // Up to 60 seconds are allowed, since the provider reconnects on its own retry timing.
        await("the results after reconnecting", 60, () -> shows(id, " Complete 100% "));
        await("waiting for a job", 10, () -> status.getText().equals(Defs.kStatusText[2]));
        close(window);
    }

    @Test
    public void reconnectsAfterAReconnectThatThrows() throws Exception {
        ProviderWindow window = connected("Retry", false, 1);
        AvLabel status = field(window, "statusLabel");
        AvLabel info = field(window, "infoLabel");
        File ini = new File(Provider.getUserApplicationPath("Retry", false), "DMSProvider.ini");
        // The ini as first written, put back later.
        String settings = ini("Retry", false);
        // a host name that the broker client can't take
        Files.write(ini.toPath(), settings.replace("=localhost", "=media_server").getBytes(StandardCharsets.UTF_8));
        // Stopping the broker makes the provider reconnect, reading the ini with the bad host.
        broker.stop();
        await("the failed reconnect", 20, () -> {
            // Waking threads in retryDelay shortens each wait between reconnect attempts.
            wake("retryDelay");
            return info.getText().contains("No Connection!");
        });
        Files.write(ini.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        broker.start();
        await("the reconnect", 20, () -> {
            wake("retryDelay");
            return status.getText().equals(Defs.kStatusText[2]);
        });
        close(window);
    }

    @Test
    public void startedAgainGoesOnPolling() throws Exception {
        // as an AIF provider starts its connection manager again for each broker it finds
        ProviderWindow window = connected("Again", true, 1);
        awaitPollLoop(window);
        connManager connMgr = field(window, "connMgr");
        // The first loop's timer, so the wait below can tell a new loop from the old one.
        Object first = field(connMgr, "_JobTimer");
        connMgr.start();
        await("the new poll loop", 10, () -> {
            Object timer = field(connMgr, "_JobTimer");
            return timer != null && timer != first;
        });
        // A job still completes after the second start, so the new loop polls.
        String id = copy("again.bin", 0);
        await("the copy", 20, () -> shows(id, " Complete 100% "));
        close(window);
    }

    @Test
    public void quitAsksThenDisconnects() throws Exception {
        ProviderWindow window = connected("Quit", false, 1);
        AvFrame frame = field(window, "frame");
        click(frame.getContentPane(), "Quit");
        javax.swing.JDialog confirm = dialog("Do you really want to quit?");
        // No job is running yet, so the question has no warning.
        assertFalse(texts(confirm).contains("Job Running!"));
        // Answering No keeps the provider running for the second quit.
        click(confirm, "No");
        String id = copy("quit.bin", 50);
        await("the copy under way", 10, () -> shows(id, " Processing "));
        click(frame.getContentPane(), "Quit");
        int[] exit = { -1 };
        // Allows every permission but turns System.exit into a recorded status and an exception,
        // so the test's JVM stays up.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("the test goes on");
            }
        });
        try {
            click(dialog("Job Running! Do you really want to quit?"), "Yes");
            // Exit status 0 means the quit ran to its end after the Yes.
            await("the exit", 20, () -> exit[0] == 0);
        } finally {
            System.setSecurityManager(null);
        }
        // The running job is reported failed at 0% with the user abort error, and the provider is
        // gone from the broker list.
        assertTrue(shows(id, " Failed 0% by Quit error=User Abort"));
        assertFalse(broker.list().contains("provider Quit "));
    }
}
