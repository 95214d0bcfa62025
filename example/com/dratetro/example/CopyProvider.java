package com.dratetro.example;

import com.dratetro.dms.providerlib.IEngineFactory;
import com.dratetro.dms.providerlib.Provider;
import com.dratetro.dms.providerlib.ProviderWindow;
import com.dratetro.dms.providerlib.aif.AIFProvider;
import com.dratetro.dms.utils.Parameter;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * An example provider whose jobs copy files: a window; with --service a
 * window service; with --aif a provider that finds the broker through Jini;
 * with --dongle it asks for the DMS dongle.
 */
public class CopyProvider {

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        IEngineFactory factory = logger -> new CopyEngine();
        if (options.contains("--aif")) {
            AIFProvider provider = new AIFProvider();
            provider.setProviderName(InetAddress.getLocalHost().getHostName() + "_CopyProvider_AIF");
            provider.setAppName("CopyProvider");
            provider.setServiceName("Copy");
            provider.setServiceInputParams(parameters("source"));
            provider.setServiceOutputParams(parameters("Result"));
            provider.SetEngineFactory(factory);
            provider.startAsService();
        } else {
            ProviderWindow window = Provider.createProviderWindow("CopyProvider", "CopyProvider", factory);
            window.set_windowService(options.contains("--service"));
            if (options.contains("--dongle")) {
                window.setDongleCheck(true);
                window.setDongleKey("CopyProviderDongle");
            }
            window.start();
            if (!options.contains("--service")) {
                return;
            }
        }
        // a service stays up until it is ended
        Thread.currentThread().join();
    }

    private static Vector<Parameter> parameters(String name) {
        Parameter parameter = new Parameter();
        parameter.setName(name);
        Vector<Parameter> parameters = new Vector<Parameter>();
        parameters.add(parameter);
        return parameters;
    }
}
