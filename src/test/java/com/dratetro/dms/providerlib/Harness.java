package com.dratetro.dms.providerlib;

import static org.junit.Assert.fail;

import com.dratetro.dms.broker.BrokerServer;
import com.dratetro.example.CopyEngine;
import com.dratetro.gui.AvFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Starts providers and the broker stand-in as the README does, and reads what they show. */
public class Harness {

    /**
     * The logger is not used: every engine made is a new CopyEngine.
     */
    public static final IEngineFactory COPY = logger -> new CopyEngine();

    /** A provider of the copy example, in a new user home, its ini holding the lines given. */
    public static ProviderWindow window(String app, boolean service, String... iniLines) throws Exception {
        // A new user home for each window keeps each test's ini and logs apart. The property is
        // process-wide, so these tests can't run in parallel.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        ProviderWindow window = Provider.createProviderWindow(app, app, COPY);
        window.set_windowService(service);
        window.setSubmitResultInterval(1);
        // With no lines no ini is written, and the provider goes through a first start.
        if (iniLines.length > 0) {
            File folder = new File(Provider.getUserApplicationPath(app, service));
            folder.mkdirs();
            // Lines are joined with CRLF and get no final line end.
            Files.write(new File(folder, "DMSProvider.ini").toPath(),
                    String.join("\r\n", iniLines).getBytes(StandardCharsets.UTF_8));
        }
        return window;
    }

    public static String ini(String app, boolean service) throws Exception {
        return new String(Files.readAllBytes(Paths.get(Provider.getUserApplicationPath(app, service), "DMSProvider.ini")),
                StandardCharsets.UTF_8);
    }

    /** Disconnects the provider and closes its window. */
    public static void close(ProviderWindow window) throws Exception {
        connManager connMgr = field(window, "connMgr");
        if (field(window, "engine") != null) {
            // a connect was started
            awaitPollLoop(window);
        }
        if (connMgr != null) {
            connMgr.disconnect();
        }
        AvFrame frame = field(window, "frame");
        if (frame != null) {
            // Disposed on the event thread and waited for, so the next test starts with no window
            // left.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Waits for the poll loop, which a connect starts last: a disconnect before it
     * leaves a loop that reconnects by itself and takes the next test's jobs.
     */
    public static void awaitPollLoop(ProviderWindow window) throws InterruptedException {
        // connMgr must be set before this is called: field() on null throws NullPointerException
        // inside the wait.
        await("the poll loop", 10, () -> field(field(window, "connMgr"), "_JobTimer") != null);
    }

    /** Starts the broker stand-in on a free RMI port, with a lookup service when lookupPort is not 0. */
    public static BrokerServer broker(int lookupPort) throws Exception {
        // Providers connect to the port in this process-wide property. Changing it leaves them
        // with nothing to reach.
        System.setProperty("dms.broker.rmiPort", Integer.toString(freePort()));
        BrokerServer broker = new BrokerServer();
        broker.start();
        if (lookupPort != 0) {
            broker.startLookup(lookupPort);
        }
        return broker;
    }

    public static int freePort() throws Exception {
        // The port is free once the socket closes, but another process may take it before it is
        // used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Interrupts the library's threads that are in the method, as a sleep there allows. */
    public static void wake(String method) {
        // Matches the method anywhere on a thread's stack, not only at the top. A thread that is
        // not sleeping just keeps its interrupt flag set.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.dratetro.dms.providerlib.")
                        && frame.getMethodName().equals(method)) {
                    thread.getKey().interrupt();
                    // One interrupt per thread, even when the method is on the stack twice.
                    break;
                }
            }
        }
    }

    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // For example, 10 seconds gives a deadline 10,000 ms ahead. It is checked only between
        // polls 20 ms apart, so a slow condition can overrun it. fail throws, which ends the wait.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        // Walks up the superclasses, so a field declared in pollManager, such as _JobTimer, is
        // found on a connManager.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Unchecked cast: a wrong T fails with ClassCastException at the caller's
                // assignment, not here.
                return (T) field.get(object);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }

    /** Every text that a label's "text" property takes from now on. */
    public static List<String> textsOf(JLabel label) {
        // Synchronized, since the listener adds on whatever thread sets the text while the test
        // thread reads. Texts set before this call are missing.
        List<String> texts = Collections.synchronizedList(new ArrayList<String>());
        label.addPropertyChangeListener("text", e -> texts.add((String) e.getNewValue()));
        return texts;
    }

    /** Waits for a shown dialog whose labels or buttons read the text. */
    public static JDialog dialog(String text) throws InterruptedException {
        // An array, so the lambda can hand back the dialog it finds.
        JDialog[] found = { null };
        await("a dialog reading " + text, 20, () -> {
            for (Window window : Window.getWindows()) {
                // contains on the joined text, so the text given may be part of a label.
                if (window instanceof JDialog && window.isShowing() && texts(window).contains(text)) {
                    found[0] = (JDialog) window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        // all() lists parents before their children, so texts come in that order.
        for (Component component : all(container, Component.class)) {
            if (component instanceof JLabel) {
                // A null text is appended as "null".
                texts.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof AbstractButton) {
                texts.append(((AbstractButton) component).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    public static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                // Every JComponent is a Container, so labels inside panels are found too.
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /** Presses the button that reads the text, as the user would, without waiting for what it opens. */
    public static void click(Container container, String text) {
        for (AbstractButton button : all(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                // Only the first match is pressed. invokeLater keeps a modal dialog that the
                // button opens from blocking the test thread.
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        }
        fail("No button " + text + " in " + texts(container));
    }
}
