/*
 * Checks that a CopyProvider started with --aif finds a broker on a lookup port chosen at run
 * time, registers, connects and copies a file posted as a job. Each stage is awaited by matching
 * the broker's list or describe text.
 */
package com.dratetro.dms.providerlib.aif;

import static com.dratetro.dms.providerlib.Harness.*;

import com.dratetro.dms.broker.BrokerServer;
import com.dratetro.example.CopyProvider;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

public class AIFProviderTest {

    @Test
    public void findsTheBrokerThroughJiniAndProcessesAJob() throws Exception {
        int lookupPort = freePort();
        System.setProperty("dms.lookup.port", Integer.toString(lookupPort));
        BrokerServer broker = broker(lookupPort);
        Thread provider = new Thread(() -> {
            try {
                CopyProvider.main(new String[] { "--aif" });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // A daemon thread does not keep the JVM alive, so a provider that never returns cannot
        // hold the run open.
        provider.setDaemon(true);
        provider.start();
        String name = InetAddress.getLocalHost().getHostName() + "_CopyProvider_AIF";
        await("the registered service and provider", 30, () -> broker.list().contains("service Copy (CopyProvider")
                && broker.list().contains("service Copy provider " + name + " on ")
                && broker.list().contains("application CopyProvider"));
        await("the connection", 20, () -> broker.list().contains("provider " + name + " connected"));
        File source = Files.createTempFile("aif", ".bin").toFile();
        Files.write(source.toPath(), new byte[1000]);
        String id = broker.post("source=" + source, "target=" + source + ".copy");
        // describe prints state, percent and holder in that order, so this matches once the job is
        // Complete at 100% under this provider.
        await("the copy", 20, () -> broker.describe(id).contains(" Complete 100% by " + name));
        broker.stop();
    }
}
