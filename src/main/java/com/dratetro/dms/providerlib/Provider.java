package com.dratetro.dms.providerlib;

import java.io.File;

/**
 * The start of a provider application, and where its files go.
 */
public class Provider {

    /**
     * Makes the provider's main window; configure it, then call start().
     *
     * @param applicationName the window's title and the folder of its files
     * @param appResourceName the name of the window icon's resource
     * @param engineFactory   makes the engines that run the jobs
     */
    public static ProviderWindow createProviderWindow(String applicationName, String appResourceName,
            IEngineFactory engineFactory) {
        ProviderWindow window = new ProviderWindow();
        window.setApplicationName(applicationName);
        window.setAppResourceName(appResourceName);
        window.setEngineFactory(engineFactory);
        return window;
    }

    /**
     * @return the folder of the application's files, ending in a separator:
     *         the user's, or for a window service its "service" folder
     */
    public static String getUserApplicationPath(String app, boolean windowService) {
        String path = getUserApplicationPath(app);
        return windowService ? path + "service" + File.separator : path;
    }

    public static String getUserApplicationPath(String app) {
        String home = System.getProperty("user.home", System.getProperty("user.dir"));
        return home + File.separator + app + File.separator;
    }

    /**
     * @return true when the folder was made, false when it was there or could
     *         not be made
     */
    public static boolean createUserApplicationDir(String path) {
        return new File(path).mkdirs();
    }
}
