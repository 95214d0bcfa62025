/*
 * Runs the provider's main window, or a headless variant when set up as a window service or
 * platform service, and acts as the configuration, status and ini reader object handed to the
 * connection manager. Setters are expected before init(), which creates the ini file, loads
 * settings, builds the Swing layout, sets up the logger, creates the connManager and shows the
 * window; start() calls init() if needed and may connect at once. doConnect() creates an engine,
 * waits for it to report ready and starts the connection manager, while the SetStatus and
 * SetConnectState callbacks update labels, icons and the connect button. stop() tears everything
 * down once, guarded by the stopped flag, which also silences later status updates.
 */
package com.dratetro.dms.providerlib;

import com.dratetro.dms.utils.RegularSecurityCheck;
import com.dratetro.dms.workgroup.services.LoggerInterface;
import com.dratetro.dms.workgroup.services.WG_Logger;
import com.dratetro.gui.AvFrame;
import com.dratetro.gui.AvLabel;
import com.dratetro.gui.AvOptionPane;
import com.dratetro.utils.IniFile;
import com.dratetro.workgroup.common.util.HTMLHelpSpawner;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.SoftBevelBorder;

/**
 * Main provider window. It implements the provider configuration, status and
 * ini file reader interfaces.
 */
public class ProviderWindow implements IProviderConfiguration, IProviderStatus, IProviderIniFileReader {

    private AvFrame frame = null;
    static final String HELP_PATH = "Help/DMSHelp/";
    /**
     * Passed as both the screen and file level to the logger in initLogger.
     */
    private int logLevel = 1;
    private String logFilePath;
    private LoggerInterface logger = null;
    /**
     * Set at the very end of init() so a second init() call returns at once; start() also checks
     * it before calling init().
     */
    private boolean initialized = false;
    private boolean pending = false;
    /**
     * true - turns on trace logging
     */
    private boolean traceLogging = true;
    /**
     * Built by loadSettings as an http URL on port 8080; the secondary and tertiary URLs are only
     * assigned when their hostnames are non-empty, so they stay null until a host is configured.
     */
    private String brokerUrl = null;
    private String secondaryBrokerUrl = null;
    private String tertiaryBrokerUrl = null;
    private String providerName;
    private String applicationName;
    private String userVisibleAppName;
    private String appResourceName;
    private IEngineFactory engineFactory;
    private IEngine engine = null;
    /**
     * Cleared by loadSettings only when the ini value reads FALSE in any letter case; while true,
     * start() connects without a click.
     */
    private boolean autoConnect = true;
    /**
     * Tracks the last value given to SetConnected; DoSettings reapplies saved settings only while
     * this is false.
     */
    private boolean connected = false;
    /**
     * Connection phase behind the button: 0 disconnected, 1 connecting, and any other value, such
     * as the 2 doConnect sets, connected; onConnectClicked treats 1 and 2 as a request to
     * disconnect.
     */
    private int connectState = 0;
    private boolean binNameOfDay;
    private connManager connMgr;
    private PrintStream printStream;
    private long timestamp;
    /**
     * loadSettings clamps this to at least 1 and at most jobProcessor.kMaxJobs; the initial 1 also
     * goes into defaultIniContent when the object is built.
     */
    private int maxJobs = 1;
    private String workspace = "";
    private String defaultWorkspace;
    private String unityName;
    private String projectName;
    private String binName;
    private String reserved;
    private String spare;
    /**
     * Latched by onConnectClicked so further clicks are ignored until setConnectIntiated(false)
     * clears it.
     */
    private boolean connectInitiated = false;
    /**
     * When true no frame or widgets are created, so every widget access below is guarded by this
     * flag to avoid touching null fields.
     */
    private boolean windowService = false;
    /**
     * Set by stop() on its first run; it makes later stop() and SetStatus calls return at once.
     */
    private boolean stopped = false;
    private String defaultProviderName;
    private boolean reconnectAllowed = true;
    /**
     * Copied into each new connManager by doConnect, so a change applies from the next connection
     * attempt.
     */
    private int submitResultInterval = 5;
    private String iniFilePath;
    /**
     * Platform service mode keeps the frame but leaves out most rows, skips connect state updates
     * and first run handling, and stops init() from creating a connection manager.
     */
    private boolean platformService = false;
    private static final Logger LOG =
            Logger.getLogger(ProviderWindow.class.getPackage().getName());
    /**
     * Counts SetStatus calls with status 4 or 5 and feeds the finished jobs label.
     */
    private long finishedJobs = 0;
    /**
     * The static constant is set before any instance exists, so its later declaration does not
     * matter; buildLayout fills indexes 0 to 3 of the ten slots.
     */
    private JProgressBar[] progressBars = new JProgressBar[PROGRESS_BAR_COUNT];
    private static final int PROGRESS_BAR_COUNT = 10;
    private static final String CONNECT_TEXT = "Connect";
    private static final String CONNECTING_TEXT = "Connecting";
    private static final String DISCONNECT_TEXT = "Disconnect";
    private static final String CONNECT_TOOLTIP =
            "Connect to the Production Services Engine and start processing jobs";
    private static final String CONNECTING_TOOLTIP =
            "Attempting to connect to Production Services Engine";
    private static final String DISCONNECT_TOOLTIP =
            "Stop processing jobs and disconnect from the Production Services Engine";
    private static final String IDLE_LABEL_IMAGE =
            "../Shared/Images/ProviderLabelIdle.gif";
    private static final String IDLE_ANIMATION_IMAGE =
            "../Shared/Images/ProviderAnimationIdle.gif";
    private static final String PROCESSING_LABEL_IMAGE =
            "../Shared/Images/ProviderLabelProcessing.gif";
    private static final String PROCESSING_ANIMATION_IMAGE =
            "../Shared/Images/ProviderAnimationProcessing.gif";
    /**
     * Default file name; setIniFilename has to run before init() to change which file is opened.
     */
    private String iniFileName = "DMSProvider.ini";
    static final private String PROVIDER_NAME_KEY = "@1%tProvider_Name";
    static final private String DMS_BROKER_KEY =
            "@2%tDMS_Broker_Computer_Name";
    static final private String MEDIA_ENGINE_KEY =
            "@2%tMedia_Services_Engine_Hostname";
    static final private String PRODUCTION_ENGINE_KEY =
            "@2%tProduction_Services_Engine_Hostname";
    static final private String AUTO_CONNECT_KEY =
            "@3%yAutomatically_Connect";
    static final private String DEBUG_KEY = "@4%?Debug_Messages";
    static final private String MAX_JOBS_KEY = "@5%?MaxJobs";
    static final private String SECONDARY_MEDIA_KEY =
            "@6%tSecondary_Media_Services_Engine_Hostname";
    static final private String SECONDARY_PRODUCTION_KEY =
            "@6%tSecondary_Production_Services_Engine_Hostname";
    static final private String TERTIARY_MEDIA_KEY =
            "@7%tTertiary_Media_Services_Engine_Hostname";
    static final private String TERTIARY_PRODUCTION_KEY =
            "@7%tTertiary_Production_Services_Engine_Hostname";
    /**
     * Evaluated while the object is built, when maxJobs still holds 1; setMaxJobsSupported
     * rebuilds it, and window service mode replaces it with buildDefaultIni.
     */
    private String defaultIniContent =
            PROVIDER_NAME_KEY + "=\r\n" + PRODUCTION_ENGINE_KEY + "=\r\n" +
            MAX_JOBS_KEY + "=" + maxJobs + "\r\n";
    /**
     * Appended verbatim to the default content when non-empty, which also selects the IniFile
     * constructor that names no fallback file.
     */
    private String iniFileExtraParams = "";
    private JButton helpButton = null;
    private JButton quitButton = null;
    private JButton settingsButton = null;
    private JButton connectButton = null;
    private JTextArea historyArea = null;
    private JScrollPane historyScroll = null;
    private AvLabel statusLabel = null;
    private AvLabel infoLabel = null;
    private AvLabel finishedJobsLabel = null;
    private AvLabel nameLabel = null;
    private ImageIcon idleLabelIcon;
    private ImageIcon idleAnimationIcon;
    private ImageIcon processingLabelIcon;
    private ImageIcon processingAnimationIcon;
    private JLabel labelView = null;
    private JLabel animationView = null;
    private IniFile iniFile;
    /**
     * Base name of the page the Help button opens, resolved as Help/DMSHelp/<topic>.html on the
     * engine host.
     */
    private String dmsHelpTopic = "IDH_Broker";
    private String providerSettingsHelpTopic = "IDH_Broker";
    private boolean allowMultipleInstances = false;
    /**
     * Items for dongle check
     */
    private boolean dongleCheck = false;
    /**
     * Name of a system property that must read true, in any case, for the dongle check in init()
     * to pass.
     */
    private String dongleKey = "";
    static int instanceCount = 0;

    /**
     * Must be set before init(), since it decides whether a connection manager is created there
     * and which rows buildLayout adds.
     */
    public void setPlatformService(boolean bool) {

        platformService = bool;
    }

    /**
     * Sets the result submitting interval
     * 
     * @param value the interval value
     */
    public void setSubmitResultInterval(int value) {

        submitResultInterval = value;
    }

    /**
     * Sets whether reconnecting is allowed
     * 
     * @param bool the new value for the field
     */
    public void setReconnectAllowed(boolean bool) {

        // Read only in doConnect, so a new value applies from the next connection attempt.
        this.reconnectAllowed = bool;
    }

    /**
     * Read by getAutoGenerateProviderName; when left empty that method fills it with
     * applicationName.
     */
    public void setUserVisibleAppName(String name) {
        this.userVisibleAppName = name;
    }

    /**
     * Set the window as a window service
     * 
     * @param bWS      value to set
     */
    public void set_windowService(boolean bWS) {
        // Must be called before init(); it decides whether init() builds a frame, creates the logs
        // directory and which default content a new ini file gets.
        windowService = bWS;
    }

    /**
     * Sets the default Provider name
     * 
     * @param strDefProvName   Provider's default name
     */
    public void setDefaultProviderName(String strDefProvName) {
        // Read only by buildDefaultIni, so it reaches a new ini file only in window service mode.
        defaultProviderName = strDefProvName;
    }

    /**
     * Builds host_name_suffix, where suffix is the last four digits of the millisecond clock; e.g.
     * host hostA, visible name Encoder and a clock ending in 5678 give hostA_Encoder_5678.
     */
    public String getAutoGenerateProviderName() {
        String hostName = "";
        // An unresolvable local host leaves the hostname empty and the result starts with the
        // underscore, as in _Encoder_5678.
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        }
        // The fallback is stored in userVisibleAppName, so every later call keeps using the
        // application name.
        if (userVisibleAppName == null || userVisibleAppName.length() == 0) {
            userVisibleAppName = applicationName;
        }
        String timeStamp = Long.toString(System.currentTimeMillis());
        return hostName + "_" + userVisibleAppName + "_" +
                timeStamp.substring(timeStamp.length() - 4);
    }

    @Override
    public void GetSettings() {
        loadSettings();
        applySettings();
    }
    
    void loadSettings() {
        // Reloads from disk on each call, so values saved by the settings dialog are picked up.
        iniFile.Load();
        String productionEngineHostname = iniFile
                .GetValue(PRODUCTION_ENGINE_KEY);
        // The media key is tried before the broker key; whichever is found first is moved under
        // the current key and saved at once, so later loads read the current key directly.
        if (productionEngineHostname == null) {
            // Are there any old preference files to migrate?
            // Check for Media_Services_Engine_Hostname
            productionEngineHostname = iniFile.GetValue(MEDIA_ENGINE_KEY);
            if (productionEngineHostname != null) {
                iniFile.RemoveProperty(MEDIA_ENGINE_KEY);
                iniFile.SetValue(PRODUCTION_ENGINE_KEY,
                        productionEngineHostname);
                iniFile.Save();
            } else {
                // Check for DMS_Broker_Computer_Name
                productionEngineHostname = iniFile.GetValue(DMS_BROKER_KEY);
                if (productionEngineHostname != null) {
                    iniFile.RemoveProperty(DMS_BROKER_KEY);
                    iniFile.SetValue(PRODUCTION_ENGINE_KEY,
                            productionEngineHostname);
                    iniFile.Save();
                }
            }
        }

        // get secondary broker hostname, if any
        String secondaryBrokerHostname = iniFile
                .GetValue(SECONDARY_PRODUCTION_KEY);
        // Only one older key name exists for the secondary host; it is moved to the current key
        // the same way.
        if (secondaryBrokerHostname == null) {
            // Secondary Production_Services_Engine_Hostname not found
            // Check old name for Secondary_Media_Services_Engine_Hostname
            secondaryBrokerHostname = iniFile.GetValue(SECONDARY_MEDIA_KEY);
            if (secondaryBrokerHostname != null) {
                iniFile.RemoveProperty(SECONDARY_MEDIA_KEY);
                iniFile.SetValue(SECONDARY_PRODUCTION_KEY,
                        secondaryBrokerHostname);
                iniFile.Save();
            }
        }

        // get tertiary broker hostname, if any
        String tertiaryBrokerHostname = iniFile
                .GetValue(TERTIARY_PRODUCTION_KEY);
        // The tertiary host follows the same single-step rename as the secondary one.
        if (tertiaryBrokerHostname == null) {
            // Tertiary Production_Services_Engine_Hostname not found
            // Check old name for Tertiary_Media_Services_Engine_Hostname
            tertiaryBrokerHostname = iniFile.GetValue(TERTIARY_MEDIA_KEY);
            if (tertiaryBrokerHostname != null) {
                iniFile.RemoveProperty(TERTIARY_MEDIA_KEY);
                iniFile.SetValue(TERTIARY_PRODUCTION_KEY,
                        tertiaryBrokerHostname);
                iniFile.Save();
            }
        }

        brokerUrl = "http://" + productionEngineHostname + ":8080/Broker";
        // An empty or missing secondary or tertiary host leaves the URL field as it was, null
        // unless an earlier load set it.
        if ((secondaryBrokerHostname != null) &&
                (secondaryBrokerHostname.length() > 0))
            secondaryBrokerUrl =
                    "http://" + secondaryBrokerHostname + ":8080/Broker";
        if ((tertiaryBrokerHostname != null) &&
                (tertiaryBrokerHostname.length() > 0))
            tertiaryBrokerUrl =
                    "http://" + tertiaryBrokerHostname + ":8080/Broker";
        providerName = iniFile.GetValue(PROVIDER_NAME_KEY);
        // nameLabel is still null during the first load inside init(), because buildLayout runs
        // afterwards and sets the label itself; later loads refresh it here.
        if (nameLabel != null) {
            if (providerName != null) {
                nameLabel.setText(providerName);
            }
        }
        if (providerName == null || providerName.length() == 0) {
            providerName = getAutoGenerateProviderName();
            iniFile.SetValue(PROVIDER_NAME_KEY, providerName);
            iniFile.Save();
        }
        // Only an explicit FALSE turns auto connect off; a missing key or other text leaves the
        // current value, true by default.
        if ("FALSE".equalsIgnoreCase(iniFile.GetValue(AUTO_CONNECT_KEY)))
            autoConnect = false;
        int maxJobsIni = iniFile.GetIntValue(MAX_JOBS_KEY);
        // check to see if value present in ini file. If not, add it
        if (maxJobsIni == -1) {
            iniFile.SetValue(MAX_JOBS_KEY, Integer.toString(maxJobs));
            iniFile.Save();
        }
        // Reread after the possible write and clamped; e.g. a stored 0 becomes 1 and a value above
        // jobProcessor.kMaxJobs is cut down to that limit.
        maxJobs = iniFile.GetIntValue(MAX_JOBS_KEY);
        if (maxJobs < 1)
            maxJobs = 1;
        if (maxJobs > jobProcessor.kMaxJobs)
            maxJobs = jobProcessor.kMaxJobs;
    }

    /**
     * Does nothing until a connection manager exists; init() and doConnect call it again right
     * after creating one so loaded values are not lost.
     */
    private void applySettings() {
        if (connMgr != null) {
            LOG.info("setting Broker URL=" + brokerUrl + ",secondary=" +
                    secondaryBrokerUrl + ",tertiary=" + tertiaryBrokerUrl);
            // Important: if connection manager is already created, update
            // it with
            // latest settings
            connMgr.SetStatusTimer(10);
            connMgr.SetMaxJobs(maxJobs);
            connMgr.SetDefaultWS(defaultWorkspace);
            connMgr.SetBinName(binName);
            connMgr.SetProjectName(projectName);
            connMgr.SetBinNameOfDay(binNameOfDay);
            // All three URLs are passed together; the secondary and tertiary ones are null when no
            // host was ever configured for them.
            connMgr.setBroker(brokerUrl, secondaryBrokerUrl, tertiaryBrokerUrl);
            connMgr.setProvider(providerName);
            // Registers this window as the ini reader so the manager queries settings through the
            // IProviderIniFileReader methods below.
            connMgr.setIniFileReader(this);
            connMgr.SetUnityName(unityName);
            connMgr.SetAllowMultipleInstances(allowMultipleInstances);
        }
    }

    /**
     * Resolves the per-user application directory, honouring window service mode, and opens the
     * ini file there; it must run before loadSettings, which reads iniFile.
     */
    void initIniFile() {
        iniFilePath = Provider.getUserApplicationPath(getApplicationName(),
                windowService);
        System.out.println("iniFilePath=" + iniFilePath);
        createIniFile(iniFilePath);
    }

    /**
     * Window service default content: the default provider name or an empty value, localhost as
     * the engine host and the current maxJobs, each line ending in CRLF; e.g. no default name and
     * maxJobs 2 give an empty name line, a localhost line and a max jobs line of 2.
     */
    String buildDefaultIni() {
        String strProvName = (defaultProviderName != null) ? defaultProviderName
                : "";
        return PROVIDER_NAME_KEY + "=" + strProvName +
                "\r\n" + PRODUCTION_ENGINE_KEY + "=localhost\r\n" +
                MAX_JOBS_KEY + "=" + maxJobs + "\r\n";
    }

    /**
     * Chooses the default content, makes sure the directory exists and then builds the IniFile in
     * one of three forms, checked in order: with extra params, for one specific application name,
     * and otherwise with a fallback file.
     */
    void createIniFile(String userDirPath) {
        System.err.println("Error logging started");
        String tempIniFileContent = defaultIniContent;

        // createUserApplicationDir is read as true when it made the directory, which is the only
        // case logged.
        if (Provider.createUserApplicationDir(userDirPath))
            System.out.println("Created directory: " + userDirPath);

        if (windowService) {
            tempIniFileContent = buildDefaultIni();
        }
        // Extra parameters take priority over both other branches and are joined onto the default
        // content as-is.
        if (iniFileExtraParams.length() > 0) {
            iniFile = new IniFile(userDirPath + iniFileName, tempIniFileContent +
                    iniFileExtraParams);
        } else if (applicationName
                .equalsIgnoreCase("Avid Editor Transcode")) {
            System.out.println("Avid Editor Transcode always create new .ini");
            // The extra true argument is, per the printed message, the form that always creates a
            // new ini file for this application name.
            iniFile =
                    new IniFile(userDirPath + iniFileName, tempIniFileContent,
                            true);
        } else {
            // The fallback file is looked up with the one-argument getUserApplicationPath, unlike
            // the primary path built in initIniFile with the window service flag.
            iniFile =
                    new IniFile(userDirPath + iniFileName,
            /* fallbackFile */Provider.getUserApplicationPath(getApplicationName())
                                    + iniFileName, tempIniFileContent);
        }
    }

    /**
     * Constructor : ProviderWindow
     */
    public ProviderWindow() {
        // All other setup waits for the setters and init().
        stopped = false;
    }

    /**
     * Method : init
     * 
     */
    public void init() {
        // Cleared even on a repeated call, so calling init() again after stop() reopens status
        // updates without rebuilding anything.
        stopped = false;
        // Don't initialize twice
        if (true == initialized) {
            return;
        }

        // Widgets are created only outside window service mode; later steps check the same flag
        // before using them.
        if (false == windowService) {
            frame = new AvFrame();
            frame.setTitle(getApplicationName());
            helpButton = frame.NewButton("Help", null);
            quitButton = frame.NewButton("Quit", null);
            settingsButton = frame.NewButton("Settings...", null);
            connectButton = frame.NewButton(CONNECT_TEXT, null);
            historyArea = new JTextArea();
            historyScroll = new JScrollPane();
            // Starts on status text index 0 until SetStatus is first called.
            statusLabel = new AvLabel(Defs.kStatusText[0]);
            infoLabel = new AvLabel("");
            finishedJobsLabel = new AvLabel("");
            labelView = new JLabel();
            animationView = new JLabel();
        }
        System.out.println("_bDongleCheck = " + dongleCheck);
        // Starts the periodic security check with the frame, which is null in window service mode,
        // then requires the system property named by dongleKey to read true.
        if (true == dongleCheck) {
            RegularSecurityCheck.start(frame);
            // check the system property that marks a valid dongle
            String attValue = System.getProperty(dongleKey);
            if (null == attValue || false == attValue.equalsIgnoreCase("true")) {
                // The dialog and exit path runs only outside window service mode.
                if (false == windowService) {
                    System.err
                            .println("License check failed.  Please insert a valid dongle into the provider box.");
                    System.out
                            .println("License check failed.  Please insert a valid dongle into the provider box.");
                    AvOptionPane.showConfirmDialog(frame,
                            "Could not find valid DMS Dongle", "Bad Dongle",
                            0, 0);
                    System.runFinalization();
                    System.exit(0);
                }
            }
        }

        // The ini file must exist before GetSettings below reads it.
        initIniFile();

        logFilePath = null;

        // Logs go under <user home>/<application name>/logs, with the working directory used when
        // user.home is unset.
        String userHome = System.getProperty("user.home");
        if (userHome == null) {
            // default to where application started ...
            userHome = System.getProperty("user.dir");
        }
        // Make sure logs directory exists
        if (!userHome.endsWith(File.separator))
            userHome = userHome + File.separator;

        // The directory path is built in every mode, but only outside window service mode is the
        // logs folder created.
        String logDirectoryPath = userHome + this.getApplicationName() +
                File.separator;
        if (false == windowService) {
            File logDirectory =
                    new File(logDirectoryPath + "logs" + File.separator);
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
        }
        // The file name uses month, day, 12-hour clock hour and minute without padding; the month
        // sum is integer addition done before the first dash is appended, so Calendar month 2, day
        // 5, hour 2 and minute 7 give ProviderLog.3-5-2-7.txt.
        Calendar cal = Calendar.getInstance();
        int monthOffset = 1;
        // January is zero-indexed
        String timeStamp = cal.get(Calendar.MONTH) + monthOffset + "-" +
                cal.get(Calendar.DAY_OF_MONTH) + "-" +
                cal.get(Calendar.HOUR) + "-" + cal.get(Calendar.MINUTE);
        timeStamp = timeStamp.replace(':', '-');
        logFilePath =
                logDirectoryPath + "logs" + File.separator + "ProviderLog." +
                        timeStamp + ".txt";
        // Settings load before buildLayout so the name label can show providerName, and before the
        // log lines below report the name and job count.
        GetSettings();
        if (false == windowService) {
            // buildLayout configures the history area and scroll pane that initLogger hands to the
            // logger next.
            buildLayout(frame.getContentPane());
        }
        // The logger must exist before the connManager below, which receives it.
        initLogger();
        this.logger.Log("I am " + providerName, 1,
                "Provider", "Window");
        this.logger.Log("I can do " + maxJobs + " jobs",
                1, "Provider", "Window");
        this.logger.Log("Default workspace is " + defaultWorkspace,
                1, "Provider", "Window");

        // In platform service mode no manager is created here, so applySettings below does nothing
        // and start() will not auto-connect.
        if (this.connMgr == null && !this.platformService) {
            this.connMgr =
                    new connManager(this, this, this.logger, appResourceName);
        }
        // Pushes the loaded settings into the manager just created, since the earlier GetSettings
        // ran when none existed.
        applySettings();

        if (false == windowService) {
            frame.PositionWindow(null);
            frame.setVisible(true);
            // Runs after the window is shown so the welcome and settings dialogs have a visible
            // parent.
            checkFirstRun(iniFile);
        }
        // Now initialization is complete
        initialized = true;
        // The connect button stays disabled until start() enables it after any auto connect.
        if ((false == windowService) && (false == platformService)) {
            connectButton.setEnabled(false);
        }
    }

    /**
     * A newly created ini file brings up the welcome message followed by the settings dialog;
     * platform service mode and a missing ini file skip both.
     */
    private void checkFirstRun(IniFile iniFile) {

        if (!platformService) {
            if (iniFile != null) {
                boolean bFirstTime = iniFile.CreatedNew();
                if (bFirstTime == true) {
                    showWelcomeDialog();
                    DoSettings();
                }
            }
        }
    }

    /**
     * Method : onHelpClicked
     * 
     * @param event
     */
    private void onHelpClicked(ActionEvent event) {
        // The hostname of the configured engine serves the help pages
        String engineHostname = getEngineHostname();
        // check if we have a value
        if ((engineHostname != null) && (engineHostname.length() > 0)) {
            // The engine host comes from the connection manager, so before one exists the error
            // message is shown; e.g. host engine1 and topic IDH_Broker open
            // Help/DMSHelp/IDH_Broker.html on engine1 at port 8080.
            String helpPath = HELP_PATH + dmsHelpTopic + ".html";
            HTMLHelpSpawner.openWebsite(frame, engineHostname, helpPath,
                    "8080");
        } else {
            // display a warning that nothing is connected
            AvOptionPane
                    .showMessageDialog(
                            frame,
                            "The Production Services Engine host is not yet connected. "
                                    + "Please wait and try again.",
                            JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Method : buildLayout
     * 
     * @param content
     */
    private void buildLayout(Container content) {
        // Captions sit at first SetUpGBC argument 0 and values at 1, with the second argument
        // stepping 0 to 7 for title, name, status, info, start time, finished jobs, history and
        // buttons; in platform service mode only the title, start time and the two activity icons
        // are added.
        content.setLayout(new GridBagLayout());
        JLabel title = new JLabel();
        nameLabel = new AvLabel();
        // ImageIcon reads a file path relative to the working directory; a failed load falls back
        // to the application name in 24 point text.
        ImageIcon icon = new ImageIcon(getHeaderImagePath());
        if (icon.getImageLoadStatus() == java.awt.MediaTracker.COMPLETE) {
            title.setIcon(icon);
        } else {
            // if image not found use text
            title.setText(this.getApplicationName());
            title.setFont(new Font("SansSerif", Font.PLAIN, 24));
            title.setHorizontalAlignment(JLabel.CENTER);
        }
        content.add(title, frame.SetUpGBC(0, 0, 0, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 0, 0));
        if (!platformService) {
            content.add(new AvLabel("Name:"), frame.SetUpGBC(0, 1, 1, 1,
                    0.0, 0.0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHEAST, 0, 10, 0, 10));
            // Replaces the placeholder created above, so the label later updated by loadSettings
            // is the one actually added to the layout.
            nameLabel = new AvLabel(" ");
            if (providerName != null) {
                nameLabel.setText(providerName);
            }

            content.add(nameLabel, frame.SetUpGBC(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                    0, 0, 0, 0));
        }

        if (!platformService) {
            content.add(new AvLabel("Status:"), frame.SetUpGBC(0, 2, 1, 1,
                    0.0, 0.0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHEAST, 0, 10, 0, 10));
            content.add(statusLabel, frame.SetUpGBC(1, 2, 1, 1, 1.0, 0.0,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                    0, 0, 0, 0));
            content.add(infoLabel, frame.SetUpGBC(1, 3, 1, 1, 1.0, 0.0,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                    0, 0, 0, 0));
        }

        content.add(new AvLabel("Start Time:"), frame.SetUpGBC(0, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHEAST, 0, 10, 0, 10));
        // Captures the moment the layout is built; this label is never updated afterwards.
        Date now = new Date();
        content.add(new AvLabel(now.toString()), frame.SetUpGBC(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST, 0, 0, 0, 0));

        if (!platformService) {
            content.add(new AvLabel("Finished Jobs:"), frame.SetUpGBC(0, 5,
                    1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHEAST, 0, 10, 0, 10));
            content.add(finishedJobsLabel, frame.SetUpGBC(1, 5, 1, 1, 0.0,
                    0.0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHWEST, 0, 0, 0, 0));
        }

        // icons for provider activity indicator
        idleLabelIcon = new ImageIcon(IDLE_LABEL_IMAGE);
        idleAnimationIcon = new ImageIcon(IDLE_ANIMATION_IMAGE);
        processingLabelIcon = new ImageIcon(PROCESSING_LABEL_IMAGE);
        processingAnimationIcon = new ImageIcon(PROCESSING_ANIMATION_IMAGE);

        // Starts in the idle look; SetStatus switches between the idle and processing icon pairs.
        labelView.setIcon(idleLabelIcon);
        animationView.setIcon(idleAnimationIcon);

        content.add(labelView, frame.SetUpGBC(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.EAST, 0, 0, 0,
                10));
        content.add(animationView,
                frame.SetUpGBC(2, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NONE, GridBagConstraints.EAST, 0,
                        0, 0, 10));
        // Set an observer so it can update the animation icon
        idleAnimationIcon.setImageObserver(animationView);

        if (!platformService) {
            content.add(new AvLabel("History:"), frame.SetUpGBC(0, 6, 1, 1,
                    0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.NORTHEAST, 10, 10, 0, 10));
            historyArea.setEditable(false);
            historyArea
                    .setToolTipText("Maintains a history of the jobs processed, etc.");
            historyScroll.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
            historyScroll.getViewport().add(historyArea);
            historyScroll.setMinimumSize(new Dimension(300, 120));
            historyScroll.setPreferredSize(new Dimension(300, 120));
            historyScroll.setAutoscrolls(true);
            content.add(historyScroll, frame
                    .SetUpGBC(1, 6, 0, 1, 1.0, 1.0,
                            GridBagConstraints.BOTH,
                            GridBagConstraints.NORTHWEST, 10, 0, 0, 10));
            // Four hidden bars with a 0 to 100 range fill indexes 0 to 3; updateProgressBar writes
            // their values.
            progressBars[0] = new JProgressBar(0, 100);
            progressBars[0].setSize(new Dimension(200, 20));
            progressBars[0].setLocation(new Point(30, 10));
            progressBars[0].setVisible(false);
            content.add(progressBars[0], frame.SetUpGBC(2, 1, 0, 1, 1.0, 1.0,
                    GridBagConstraints.BOTH, GridBagConstraints.NORTHEAST,
                    10, 0, 0, 10));

            progressBars[1] = new JProgressBar(0, 100);
            progressBars[1].setSize(new Dimension(200, 20));
            progressBars[1].setLocation(new Point(30, 10));
            progressBars[1].setVisible(false);
            content.add(progressBars[1], frame.SetUpGBC(2, 2, 0, 1, 1.0, 1.0,
                    GridBagConstraints.BOTH, GridBagConstraints.NORTHEAST,
                    10, 0, 0, 10));

            progressBars[2] = new JProgressBar(0, 100);
            progressBars[2].setSize(new Dimension(200, 20));
            progressBars[2].setLocation(new Point(30, 10));
            progressBars[2].setVisible(false);
            content.add(progressBars[2], frame.SetUpGBC(2, 3, 0, 1, 1.0, 1.0,
                    GridBagConstraints.BOTH, GridBagConstraints.NORTHEAST,
                    10, 0, 0, 10));

            progressBars[3] = new JProgressBar(0, 100);
            progressBars[3].setSize(new Dimension(200, 20));
            progressBars[3].setLocation(new Point(30, 10));
            progressBars[3].setVisible(false);
            content.add(progressBars[3], frame.SetUpGBC(2, 4, 0, 1, 1.0, 1.0,
                    GridBagConstraints.BOTH, GridBagConstraints.NORTHEAST,
                    10, 0, 0, 10));
        }

        if (!platformService) {
            helpButton.setToolTipText("Open a browser window displaying on-line help for this window");
            content.add(
                    helpButton,
                    frame
                            .SetUpGBC(0, 7, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.NONE,
                                    GridBagConstraints.WEST, 10, 10, 10, 10));

            // Help has its own listener, so ButtonActionListener leaves it alone.
            helpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onHelpClicked(evt);
                }
            });
        }

        // The quit, settings and connect buttons are configured and wired in every mode, even when
        // platform service mode does not add their panel.
        quitButton.setToolTipText("Exit the provider application");
        settingsButton
                .setToolTipText("Specify the settings for the provider");
        connectButton
                .setToolTipText(CONNECT_TOOLTIP);

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(quitButton);
        panel.add(settingsButton);
        panel.add(connectButton);
        if (!platformService) {
            content.add(panel, frame.SetUpGBC(1, 7, 0, 1, 0.0, 0.0,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.EAST, 10, 10, 10, 10));
        }

        // Closing the window goes through the same confirmation as the Quit button.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmQuit(e);
            }
        });

        ButtonActionListener buttonListener = new ButtonActionListener();

        quitButton.addActionListener(buttonListener);
        settingsButton.addActionListener(buttonListener);
        connectButton.addActionListener(buttonListener);

        // load icons
        Image iconImage = null;
        // A classpath image named after appResourceName is preferred; e.g. resource name encoder
        // looks up /images/encoder.png, and only when it is absent is the file from getIconPath
        // used.
        URL dockIconUrl = this.getClass().getResource(
                "/images/" + appResourceName + ".png");
        if (dockIconUrl != null) {
            iconImage =
                    Toolkit.getDefaultToolkit().getImage(dockIconUrl);
        }
        if (iconImage != null) {
            frame.setIconImage(iconImage);
        } else {
            frame.SetWindowIcon(getIconPath());
        }

        if (!platformService) {
            JComponent[] ctrls = {
                    quitButton, settingsButton, connectButton, helpButton };
            frame.SetUpFocus(ctrls, connectButton);
            frame.SetOKCancelHelp(connectButton, quitButton,
                    helpButton);
        }
    }

    /**
     * Called only from checkFirstRun, before the settings dialog opens.
     */
    void showWelcomeDialog() {
        AvOptionPane
                .showMessageDialog(
                        frame,
                        "This appears to be your first time running this version of "
                                + applicationName
                                + " \n\n"
                                + "Before using the Provider, you must configure the Provider by specifying\n"
                                + "the name of your Production Services Engine and optionally the name of the Provider\n",
                        "Welcome to the " + applicationName,
                        JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Resolved against the working directory, like the other shared image paths.
     */
    String getHeaderImagePath() {
        return "../Shared/Images/SendToBrowseProviderHeader.jpg";
    }

    /**
     * Method : setApplicationName
     * 
     * @param name
     */
    void setApplicationName(String name) {
        applicationName = name;
    }

    /**
     * Sets the name of the resource used for the window icon and passed to
     * the connection manager
     * 
     * @param appResName
     *            the resource name
     */
    void setAppResourceName(String appResName) {
        this.appResourceName = appResName;
    }

    void setEngineFactory(IEngineFactory engineFactory) {
        this.engineFactory = engineFactory;
    }

    void setEngine(IEngine engine) {
        this.engine = engine;
    }

    @Override
    public IEngineFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Returns the factory only when it also implements the extended interface, else null; stop()
     * uses this to decide whether to call Destroy.
     */
    public IEngineFactoryEx getEngineFactoryEx() {
        if (engineFactory instanceof IEngineFactoryEx) {
            return (IEngineFactoryEx) engineFactory;
        } else {
            return null;
        }
    }

    /**
     * Method : getApplicationName
     * 
     * @return String
     */
    String getApplicationName() {
        return applicationName;
    }

    /**
     * Method : getIconPath
     * 
     * @return String
     */
    String getIconPath() {
        return "../Shared/Images/SendToBrowseIcon.gif";
    }

    /**
     * Method : start
     * 
     */
    public void start() {
        System.out.println("ProviderWindow::start");
        // Lets callers skip init(); a second start() does not repeat initialization.
        if (false == initialized) {
            init();
        }

        // If autoconnect is set, then connect now
        if (connMgr != null && autoConnect == true
                && brokerUrl != null && brokerUrl.length() > 0) {

            // Auto connect runs doConnect on the calling thread, so start() can block for up to
            // the ten minute readiness wait; it needs a manager from init() and a non-empty broker
            // URL.
            doConnect();
        }
        if ((false == windowService) && (false == platformService)
                && connectButton != null) {
            // Enables the button init() disabled; doConnect may already have set its text and
            // state.
            connectButton.setEnabled(true);
        }
    }

    /**
     * Teardown order: log, kill the engine, destroy an extended factory, terminate the manager,
     * then hide and dispose the frame and exit the JVM, except in window service mode where the
     * method returns after cleanup.
     */
    public void stop() {
        System.out.println("ProviderWindow::stop");
        if (stopped) {
            return;
        }
            // Set before any teardown so a re-entrant call and every later SetStatus return at
            // once.
            stopped = true;
            if (logger != null)
                logger.Log("Quiting Application");     
            if (null != engine) {
                engine.kill();
            }
            if (this.getEngineFactoryEx() != null)
                this.getEngineFactoryEx().Destroy();
            System.out.println("before _ConnManager.terminate()");
            if (connMgr != null) {
                connMgr.terminate();
            }
            // Quit application
            if (false == windowService) {
                System.out.println("before setVisible()");
                frame.setVisible(false);
                System.out.println("before dispose()");
                frame.dispose();
            }
            System.out.println("before runFinalization()");
            System.runFinalization();
            System.out.println("before exit()");
            // System.exit does not return, so the final message prints only in window service
            // mode.
            if (false == windowService) {
                System.exit(0);
            }
            System.out.println("after exit()");     
    }

    /**
     * Method : confirmQuit
     * 
     * @param e
     */
    void confirmQuit(WindowEvent e) {
        // The event argument is not read, so the Quit button and handleQuit pass null.
        String message = "";
        String jobWarning = "Job Running! ";
        // A running job adds a warning prefix; only YES quits, while NO, CANCEL or closing the
        // dialog leave the application running.
        if ((connMgr != null) && connMgr.jobRunning()) {
            message = jobWarning + "Do you really want to quit?";
        } else
            message = "Do you really want to quit?";
        int confirmed =
                AvOptionPane.showConfirmDialog(frame,
                        message, "Quit Confirmation",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
        if (confirmed == JOptionPane.YES_OPTION) {
            stop();
        }
    }

    /**
     * Method : CheckSettings
     * 
     * @return boolean
     */
    @Override
    public boolean CheckSettings() {
        // Repeats the host key migration from loadSettings, then validates; only the first problem
        // is reported, engine host before provider name, so both empty yield just the engine
        // message and false.
        boolean ok = true;
        String productionEngineHostname = iniFile
                .GetValue(PRODUCTION_ENGINE_KEY);
        if (productionEngineHostname == null) {
            // Are there any old preference files to migrate?
            // Check for Media_Services_Engine_Hostname
            productionEngineHostname = iniFile.GetValue(MEDIA_ENGINE_KEY);
            if (productionEngineHostname != null) {
                iniFile.RemoveProperty(MEDIA_ENGINE_KEY);
                iniFile.SetValue(PRODUCTION_ENGINE_KEY,
                        productionEngineHostname);
                iniFile.Save();
            } else {
                // Check for DMS_Broker_Computer_Name
                productionEngineHostname = iniFile.GetValue(DMS_BROKER_KEY);
                if (productionEngineHostname != null) {
                    iniFile.RemoveProperty(DMS_BROKER_KEY);
                    iniFile.SetValue(PRODUCTION_ENGINE_KEY,
                            productionEngineHostname);
                    iniFile.Save();
                }
            }
        }
        // Read after the migration so the check sees the current file contents.
        String iniProviderName = iniFile.GetValue(PROVIDER_NAME_KEY);
        // Validate settings
        if (productionEngineHostname == null ||
                productionEngineHostname.equals("")) {
            if (false == windowService) {
                AvOptionPane
                        .showMessageDialog(
                                frame,
                                "You must specify a name for the Production Services Engine.",
                                "Settings Error", JOptionPane.ERROR_MESSAGE);
            }
            ok = false;
        } else if (iniProviderName == null || iniProviderName.equals("")) {
            if (false == windowService) {
                AvOptionPane.showMessageDialog(frame,
                        "You must specify a name for this Provider.",
                        "Settings Error", JOptionPane.ERROR_MESSAGE);
            }
            ok = false;
        }
        return ok;
    }

    /**
     * Method : DoConnect
     */
    private void doConnect() {
        // Replaces any existing connection manager, shows Connecting, creates an engine and waits
        // for it before starting the manager; every exception, including one from the factory,
        // lands in the catch below.
        final String functionName = "DoConnect";
        if (true == traceLogging)
            this.logger.Log("+++++++ProviderWindow.DoConnect Entering",
                    1, "Provider", functionName);
        SetStatus(17);
        connMgr =
                new connManager(this, this, this.logger, appResourceName);
        connMgr.setReconnectAllowed(this.reconnectAllowed);
        connMgr.setSubmitResultInterval(submitResultInterval);
        applySettings(); // pass any settings to ConnMgr
        SetConnectState(1);
        try {

            engine = engineFactory.CreateEngine(this.logger);

            engine.setName(this.getProviderName());
            boolean isready = engine.isReadyToConnect();
            
            // Up to 60 checks spaced 10000 ms apart, about ten minutes; e.g. an engine ready on
            // the third check, counting the first one above, leaves retryCount at 2.
            int maxRetries = 60;
            long retryInterval = 10000;
            int retryCount = 0;
            // Wait until provider is ready to connect
            for (; (!isready) && (retryCount < maxRetries); retryCount++) {
                this.logger
                        .Log("Engine initialization Not Complete. Provider not yet ready to connect.",
                                1, "Provider",
                                functionName);
                System.err
                        .println("Engine initialization Not Complete. Provider not yet ready to connect.");
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    this.logger
                            .Log("Engine initialization Sleep call interrupted.",
                                    1, "Provider",
                                    functionName);
                    System.err
                            .println("Engine initialization Sleep call interrupted.");
                }
                isready =
                        engine.isReadyToConnect();
            }

            // Reaching the limit turns the wait into an exception so the catch block performs the
            // shared cleanup.
            if (retryCount >= maxRetries) {
                SetConnectState(0);
                throw new Exception("Provider is not ready to connect.");
            } else {
                SetConnectState(2);
                this.logger
                        .Log("Initialization complete. Provider is ready to connect. retrynum = " +
                                retryCount,
                                1, "Provider",
                                functionName);
                System.out
                        .println("Initialization complete. Provider is ready to connect. retrynum = " +
                                retryCount);
            }

            // The manager starts only after the engine reports ready.
            connMgr.start();
        } catch (Exception ex) {
            // Restores the disconnected state, shows the text of status 22, disconnects the
            // manager, clears connectInitiated so clicks work again, and reloads settings.
            ex.printStackTrace();
            SetConnectState(0);
            this.logger.Log("Engine initialization failed: " + ex.getMessage(),
                    1, "Provider", functionName);
            System.err.println("Engine initialization failed: " +
                    ex.getMessage());
            SetStatus(22);
            if (false == windowService) {
                AvOptionPane.showMessageDialog(frame,
                        Defs.kStatusText[22],
                        JOptionPane.ERROR_MESSAGE);
            }
            connMgr.disconnect();
            setConnectIntiated(false);
            GetSettings();
        }
    }

    /**
     * Method : onQuitClicked
     * 
     * @param event
     */
    void onQuitClicked(ActionEvent event) {
        // Shares the confirmation used by window closing and handleQuit.
        LOG.warning("Quit button has been clicked");
        confirmQuit(null);
    }

    /**
     * Method : onConnectClicked
     * 
     * @param event
     */
    void onConnectClicked(ActionEvent event) {
        LOG.warning("Connect/Disconnect button has been clicked");
        // Ignored while an earlier click is still in progress; the flag is cleared through
        // setConnectIntiated(false).
        if (!connectInitiated) {
            setConnectIntiated(true);
            // Connecting or connected means disconnect and reload settings; any other state starts
            // a connection.
            if ((connectState == 1) || (connectState == 2)) {
                connMgr.disconnect();
                GetSettings();
            } else {
                // the engine may take minutes to get ready: wait off the event thread
                new Thread(this::doConnect, "DoConnect").start();
            }
        }
    }

    /**
     * Method : setConnectIntiated
     * 
     * @param flag
     */
    @Override
    public void setConnectIntiated(boolean flag) {
        // Also reachable through the status interface, which lets the connection side re-enable
        // clicks once it settles.
        connectInitiated = flag;
    }

    /**
     * Method : DoSettings
     */
    @Override
    public void DoSettings() {
        // Saves only when the dialog returns true; values are reapplied only while disconnected,
        // so edits made while connected wait for the next GetSettings, which a disconnect click or
        // a failed connect triggers.
        if (iniFile.UpdateWithDialog(frame, "Provider Settings",
                getDialogHelpTopic(), providerSettingsHelpTopic)) {
            iniFile.Save();
            if (!connected) {
                GetSettings();
            }
        }
    }

    /**
     * Returns no topic, so the dialog receives null for its first help argument.
     */
    private String getDialogHelpTopic() {

        return null;
    }

    @Override
    public void SetConnected(boolean bConnect) {
        // Acts only on a change; outside window service mode the button text and tooltip follow
        // the new value.
        if (bConnect != connected) {
            connected = bConnect;
            if (false == windowService) {
                if (connected) {
                    connectButton.setText(DISCONNECT_TEXT);
                    connectButton.setToolTipText(DISCONNECT_TOOLTIP);
                } else {
                    connectButton.setText(CONNECT_TEXT);
                    connectButton.setToolTipText(CONNECT_TOOLTIP);
                }
                connectButton.updateUI();
            }
        }
    }

    @Override
    public void SetConnectState(int state) {
        // Ignored entirely in platform service mode.
        if (platformService) {
            return;
        }
        final String functionName = "SetConnectState";
        if (traceLogging)
            this.logger.Log("+++++++ProviderWindow.SetConnectState Entering",
                    1, "Provider", functionName);
        // Repeating the current state changes nothing and logs only the entry line.
        if (state != connectState) {
            connectState = state;
            if (false == windowService) {
                if (traceLogging)
                    this.logger
                            .Log("+++++++ProviderWindow.SetConnectState connectState != _ConnectState",
                                    1, "Provider",
                                    functionName);
                // e.g. doConnect sets 1 on entry, disabling the button as Connecting, and 2 once
                // the engine is ready, enabling it as Disconnect.
                if (connectState == 0) {
                    if (traceLogging)
                        this.logger
                                .Log("+++++++ProviderWindow.SetConnectState connectState == Disconnected",
                                        1, "Provider",
                                        functionName);
                    connectButton.setEnabled(true);
                    connectButton.setText(CONNECT_TEXT);
                    connectButton.setToolTipText(CONNECT_TOOLTIP);
                } else if (connectState == 1) {
                    if (traceLogging)
                        this.logger
                                .Log("+++++++ProviderWindow.SetConnectState connectState == Connecting",
                                        1, "Provider",
                                        functionName);
                    connectButton.setEnabled(false);
                    connectButton.setText(CONNECTING_TEXT);
                    connectButton.setToolTipText(CONNECTING_TOOLTIP);
                } else // Connected
                {
                    if (traceLogging)
                        this.logger
                                .Log("+++++++ProviderWindow.SetConnectState connectState == Connected",
                                        1, "Provider",
                                        functionName);
                    connectButton.setEnabled(true);
                    connectButton.setText(DISCONNECT_TEXT);
                    connectButton.setToolTipText(DISCONNECT_TOOLTIP);
                }
                if (traceLogging)
                    this.logger
                            .Log("+++++++ProviderWindow.SetConnectState calling updateUI",
                                    1, "Provider",
                                    functionName);
                connectButton.updateUI();
            }
        }
    }

    /**
     * Method : SetStatus
     * 
     * @param status
     */
    @Override
    public void SetStatus(int status) {
        // Shorthand with an empty info text.
        SetStatus(status, null);
    }

    /**
     * Method : SetStatus
     * 
     * @param status
     * @param info
     */
    @Override
    public void SetStatus(int status, String info) {
        // After stop() all status updates are dropped so nothing touches the disposed frame.
        if (stopped) {
            return;
        }
        // keep track of which image to turn on
        ImageIcon labelToTurnOn = null;
        ImageIcon labelToTurnOff = null;
        ImageIcon iconForAnimation = null;

        // e.g. -1 or 30 becomes 14; this keeps the index into Defs.kStatusText within 0 to 24.
        if (status < 0 || status > 24) {
            status = 14;
        }
        // A null info clears the info label.
        if (info == null) {
            info = "";
        }
        switch (status) {
        case 4:
        case 5:
            // Statuses 4 and 5 each count one finished job, in every mode; e.g. calls with 4, 4
            // and 5 show 3.
            finishedJobs++;
            // notice fall through here ...
        case 3:
        // Statuses 3, 4, 5 and 18 show the processing look; all others show idle.
        case 18: {
            labelToTurnOn = processingLabelIcon;
            iconForAnimation = processingAnimationIcon;
            labelToTurnOff = idleAnimationIcon;
            break;
        }
        default:
            labelToTurnOn = idleLabelIcon;
            iconForAnimation = idleAnimationIcon;
            labelToTurnOff = processingAnimationIcon;
            break;
        }
        if (false == windowService) {
            statusLabel.setText(Defs.kStatusText[status]);
            infoLabel.setText(info);
            // change image on label and on animation
            labelView.setIcon(labelToTurnOn);
            animationView.setIcon(iconForAnimation);
            finishedJobsLabel.setText(Long.toString(finishedJobs));
            // The hidden animation loses its observer and the shown one gets animationView, so
            // only the visible gif drives repaints.
            labelToTurnOff.setImageObserver(null);
            iconForAnimation.setImageObserver(animationView);
            // must call UI update so Swing will draw the changed images
            labelView.updateUI();
            animationView.updateUI();
        }
    }

    public void StillAlive() {

    }

    /**
     * Callback method invoked when the user quits the application
     */
    public void handleQuit() {
        // Uses the same confirmation as closing the window.
        confirmQuit(null);
    }

    /**
     * Callback method invoked when the user asks for the about box
     */
    public void handleAbout() {
        // The about request only sounds a beep.
        playBeep();
    }

    /**
     * @param id
     * @param progress
     */
    public void updateProgressBar(final int id, final int progress) {
        // Requires an id from 0 to 3, the bars buildLayout creates, and a call after buildLayout;
        // the default bar model clamps values outside 0 to 100.
        progressBars[id].setValue(progress);
    }

    private void playBeep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Configures the shared logger once: the history widgets, null in window service mode, the
     * timestamped file from init(), and logLevel for both levels; repeat calls only log a note.
     */
    private void initLogger() {
        
        if (logger == null) {
            logger = WG_Logger.GetLogger();
            logger.SetTextArea(historyArea, historyScroll);
            logger.SetFileLogging(logFilePath);
            logger.SetMaxLogLines(500, 10000);
            logger.SetLogLevel(logLevel, logLevel);
            logger.SetAutoFormat(true, 13, 20, 10, 99, true);
        } else {
            logger.Log("logSetUp() was called - Logger already initialized ");
        }
    }

    /**
     * When called before init(), the logger is set up while logFilePath is still null.
     */
    public LoggerInterface GetLogger() {
        if (logger == null) {
            initLogger();
        }
        return logger;
    }

    /**
     * Method : setMaxJobsSupported
     * 
     * @param value
     */
    public void setMaxJobsSupported(int value) {
        // Rebuilds the default content with auto connect TRUE and debug 1 lines added; it must run
        // before init() to reach a new ini file, and window service mode uses buildDefaultIni
        // instead.
        maxJobs = value;
        defaultIniContent =
                PROVIDER_NAME_KEY + "=\r\n" + PRODUCTION_ENGINE_KEY + "=\r\n" +
                        AUTO_CONNECT_KEY + "=TRUE\r\n" + DEBUG_KEY + "=1\r\n" +
                        MAX_JOBS_KEY + "=" + maxJobs + "\r\n";
    }

    /**
     * Method : setIniFilename
     * 
     * @param name
     */
    public void setIniFilename(String name) {
        iniFileName = name;
    }

    public void setIniFileExtraParams(String params) {
        iniFileExtraParams = params;
    }

    /** 
     ** this help topic will be use when opening the help 
     ** window from the main provider window
    **/
    public void setDMSHelpTopic(String helpID) {
        dmsHelpTopic=helpID;
    }
    
    /** 
    ** The Provider Settings dialog is common for several providers
    ** so we must now allow the provider user to choose the topic
    ** that should be opened upon ? or F1
   **/
    public void setProviderSettingsHelpTopic(String helpID) {
       // Passed as the last help argument of UpdateWithDialog in DoSettings.
       providerSettingsHelpTopic = helpID;
    }
    
    public void setAllowMultipleInstances(boolean allowmultipleinstances) {
        // Sent to the manager on every applySettings call.
        allowMultipleInstances = allowmultipleinstances;
    }

    public void setDongleCheck(boolean bDC) {
        // Read only in init(), so it must be set before that call.
        dongleCheck = bDC;
    }

    public void setDongleKey(String dongleKey) {
        this.dongleKey = dongleKey;
    }

    public boolean getAutoConnect() {
        // Returns the same field as getAutoconnect below.
        return autoConnect;
    }

    public void setAutoConnect(boolean bCnct) {
        autoConnect = bCnct;
    }

    @Override
    public boolean getAutoconnect() {
        return autoConnect;
    }

    @Override
    public int getDebugOutput() {
        // Always 0, whatever the debug key in the ini file holds.
        return 0;
    }

    @Override
    public String getEngineHostname() {
        // Empty until a manager exists, which makes onHelpClicked show its error.
        String ans = "";
        if (connMgr != null)
            ans = connMgr.getEngineHostname();
        return ans;
    }

    @Override
    public int getMaxJobs() {
        return maxJobs;
    }

    public void initialize() {
    }

    @Override
    public void setMaxJobs(int mJobs) {
        // Taken without the clamping loadSettings applies, and the next GetSettings replaces it
        // from the ini file.
        maxJobs = mJobs;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    public boolean getConnectionStateFromConnMgr() {
        // Reports false while no manager exists.
        if ( connMgr != null)
            return connMgr.isConnected();
        else
            return false;
    }
    /**
     * ButtonActionListener class is used to handle button events
     */
    class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Matches the event source by identity against the button fields; the help button is
            // handled by its own listener.
            Object source = e.getSource();
            if (source == quitButton)
                onQuitClicked(e);
            else if (source == connectButton)
                onConnectClicked(e);
            else if (source == settingsButton)
                DoSettings();
            else if (source == helpButton) {
                // the help button is handled by its own listener
            }
        }
    }

}
