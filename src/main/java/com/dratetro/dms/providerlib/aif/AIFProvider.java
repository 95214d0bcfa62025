/*
 * Publishes a processing service to a broker found at run time and keeps a connection to it.
 * Callers fill in the service and provider description with the setters, then call startAsService,
 * which starts a lookup for BrokerService instances. For each broker found,
 * BrokerDiscoveryListener registers the service, its parameter lists and this machine's provider
 * details, then reads the broker URL and initializes the engine. That step builds the connManager
 * once, registers a JVM shutdown hook that disconnects and terminates it, and starts it only when
 * a freshly created engine reports it is ready. All setters must run before discovery, because
 * registration and connection read the fields then.
 */
package com.dratetro.dms.providerlib.aif;

import com.dratetro.dms.broker.aifprovider.BrokerService;
import com.dratetro.dms.broker.aifprovider.BrokerServiceEntry;
import com.dratetro.dms.providerlib.IEngineFactory;
import com.dratetro.dms.providerlib.IProviderConfiguration;
import com.dratetro.dms.providerlib.connManager;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.workgroup.services.LoggerFactory;
import com.dratetro.dms.workgroup.services.LoggerInterface;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;

public class AIFProvider implements IProviderConfiguration
{
	/**
	 * Shared with the connManager and passed to every engine the factory creates, so all their
	 * output goes to one log.
	 */
	private LoggerInterface logger = LoggerFactory.GetLogger();

	private String providerName = "unknown";
	private String appName = "unknown";
	private String serviceName = "unknown";
	private String serviceDescription = "description";
	/**
	 * Sent whole as the input ServiceParameterList; only its Parameter elements add a type to the
	 * required parameter types.
	 */
	private Vector inputParams = new Vector();
	private Vector outputParams = new Vector();
	private String serviceVersion = "999.999.999.999";
	private String workgroupName = "unknown";

	private int maxJobsSupported = 1;
	private boolean allowMultipleInstances = false;
	private boolean dongleCheck = false;
	private String dongleKey = "";

	private static final Logger LOGGER = Logger.getLogger(AIFProvider.class.getPackage().getName());

	IEngineFactory engineFactory = null;

	/**
	 * This value, returned by getMaxJobs, is the one handed to the connManager; it defaults to one
	 * job.
	 */
	private int maxJobs = 1;
	private String brokerUrl;
	private boolean autoconnect;

	/**
	 * It is this field, not allowMultipleInstances, that initializeConnectionManager passes to the
	 * connManager.
	 */
	private boolean connAllowMultipleInstances = true;
	private static final int STATUS_TIMER_PERIOD = 10;
	private connManager connectionManager;
	private ShutdownHook shutdownHook = null;

	public AIFProvider()
	{
	}

	public void setMaxJobsSupported( int maxJobsSupported )
	{
		this.maxJobsSupported = maxJobsSupported;
	}

	public void setProviderName( String value )
	{
		providerName = value;
	}

	public void setAppName( String value )
	{
		appName = value;
	}

	public void setServiceName( String value )
	{
		serviceName = value;
	}

	public void setServiceDescription( String value )
	{
		serviceDescription = value;
	}

	/**
	 * A null argument becomes an empty Vector, so registerProvider can always iterate it; a
	 * non-null Vector is stored by reference, and later changes to it are seen at registration.
	 */
	public void setServiceInputParams( Vector value )
	{
		if( null == value )
			inputParams = new Vector();
		else
			inputParams = value;
	}

	public void setServiceOutputParams( Vector value )
	{
		if( null == value )
			outputParams = new Vector();
		else
			outputParams = value;
	}

	public void setServiceVersion( String value )
	{
		serviceVersion = value;
	}

	public void SetEngineFactory( IEngineFactory value )
	{
		engineFactory = value;
	}

	public void setAllowMultipleInstances( boolean allow )
	{
		allowMultipleInstances = allow;
	}

	public void setDongleCheck( boolean check )
	{
		dongleCheck = check;
	}

	public void setDongleKey( String value )
	{
		dongleKey = value;
	}

	public String getWorkgroupName()
	{
		return workgroupName;
	}

	/**
	 * Builds the connManager only on the first call; later calls do nothing, so the broker URL
	 * given to setBroker is the one set before that first call.
	 */
	public void initializeConnectionManager()
	{
		/**
		* The "connectionManager" maintains the connection to the broker
		*/
		if( connectionManager == null )
		{
			connectionManager = new connManager( this, logger, serviceName );
			connectionManager.SetStatusTimer( STATUS_TIMER_PERIOD );
			connectionManager.SetMaxJobs( getMaxJobs() );
			// brokerUrl must already be set; on the discovery path onBrokerFound stores it before
			// this runs.
			connectionManager.setBroker( brokerUrl, null, null );
			connectionManager.setProvider( getProviderName() );
			connectionManager.SetAllowMultipleInstances( connAllowMultipleInstances );

			try
			{
				// Checked only when assertions are enabled with -ea.
				assert null == shutdownHook : "Shutdown hook not null";
				ShutdownHook shutdownHook = new ShutdownHook();
				Runtime.getRuntime().addShutdownHook( shutdownHook );
				// The field is assigned only after addShutdownHook returns, so it stays null if
				// registration throws.
				this.shutdownHook = shutdownHook;
			}
			catch( IllegalStateException ise )
			{
				// shutdown already in progress
			}
			catch( SecurityException se )
			{
				logger.Log( "Shutdown hook could not be added for ConnectionManager; need RuntimePermission(\"shutdownHooks\")" );
			}
		}
	}

	/**
	 * Runs on the shutdown hook thread; disconnect comes before terminate, and connectionManager
	 * is set by then because the hook is added only after it is built.
	 */
	private void disconnectAndTerminate()
	{
		connectionManager.disconnect();
		connectionManager.terminate();
			
		/**
		* Best effort to run pending finalizers before the process exits.
		*/
		System.runFinalization();
	}

	public class BrokerDiscoveryListener implements ServiceDiscoveryListener
	{
		/** Called when a service is added. */
		public void serviceAdded(ServiceDiscoveryEvent ev)
		{
			// Register with the new broker, then connect using its URL
			BrokerService brokerService = (BrokerService) ev.getPostEventServiceItem().service;
			// Registration runs before the URL search, so a broker lacking a BrokerServiceEntry is
			// still registered but never connected to.
			registerProvider(brokerService);
			Entry[] attrs = ev.getPostEventServiceItem().attributeSets;
			for (int j = 0; j < attrs.length; j++)
			{
				if (attrs[j] instanceof BrokerServiceEntry)
				{
					String brokerUrl = ((BrokerServiceEntry)attrs[j]).m_brokerURL.toString();
					onBrokerFound(brokerUrl);
					// Only the first BrokerServiceEntry is used; any further entries are ignored.
					break;
				}
			}
		}
		/** Called when a service is removed. */
		public void serviceRemoved(ServiceDiscoveryEvent ev)
		{
		}
		
		/** Called when a service is changed. */
		public void serviceChanged(ServiceDiscoveryEvent ev)
		{
		}
		
	}

	/**
	 * Returns once the lookup is set up; the broker work happens later in the listener callbacks.
	 */
	public void startAsService() {
		// Start discovery, which searches for broker services
		startDiscovery();
	}


	private void startDiscovery() {
		try
		{
			DiscoveryManagement discoveryManager = DiscoveryConfiguration.getDiscoveryManager();
			ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(discoveryManager, null);
			Class[] interfaces = new Class[] { BrokerService.class };
			ServiceTemplate template = new ServiceTemplate(null, interfaces, null);
			// The lookup cache calls serviceAdded for each BrokerService it finds; setup failures
			// are only printed, leaving the provider without a broker.
			sdm.createLookupCache(template, null, new BrokerDiscoveryListener());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	private void registerProvider(BrokerService brokerService) {
		// Now we will register with the service
		try
		{
			ServiceInfo serviceInfo = new ServiceInfo();
			serviceInfo.setManufacturer("Avid Technology, Inc.");
			serviceInfo.setName( serviceName);
			serviceInfo.setUIName( appName );
			Vector paramTypes = new Vector();
			// For a vector holding two Parameters and one String, the type list gets two entries
			// while both ServiceParameterLists still carry all three elements.
			for (Iterator it=inputParams.iterator(); it.hasNext();) {
				Object oneParam = it.next();
				if (oneParam instanceof Parameter) {
					paramTypes.add(((Parameter)oneParam).getType());
				}
			}
			serviceInfo.setRequiredParameterTypes(paramTypes);
			serviceInfo.setVersion( serviceVersion );

			brokerService.addService( serviceName, serviceInfo );
			
			// The input and output lists differ only in the last constructor argument, 0 for input
			// and 1 for output.
			ServiceParameterList inputParamsList = new ServiceParameterList( 1, inputParams, 0 );
			inputParamsList.setServiceName( serviceName );
			ServiceParameterList outputParamsList = new ServiceParameterList( 1, outputParams, 1 );
			outputParamsList.setServiceName( serviceName );
			brokerService.setServiceParameterList( serviceName, inputParamsList, outputParamsList );
			
			ProviderInfo providerInfo = new ProviderInfo();
			providerInfo.setApplicationName( appName );
			// getLocalHost can throw UnknownHostException after addService has already run, so the
			// service stays registered while the provider is not.
			providerInfo.setMachineName( InetAddress.getLocalHost().getCanonicalHostName() );
			providerInfo.setMachineIP( InetAddress.getLocalHost().getHostAddress() );
			providerInfo.setProviderName( providerName );
			providerInfo.setUIServiceName( appName );
			
			brokerService.addProvider( serviceName, providerName, InetAddress.getLocalHost().getHostName(), appName, providerInfo );
		}
		catch( Exception ex )
		{
			// Failures are logged and not rethrown, so serviceAdded still goes on to look for the
			// broker URL.
			logger.Log( "Could not register provider with broker.  Details: " + ex );
			logger.LogException(ex);
		}
	}

	private void onBrokerFound(String brokerUrl)
	{
		// The URL must be stored before initializeEngine, because initializeConnectionManager
		// passes brokerUrl to setBroker.
		setBrokerUrl(brokerUrl);
		initializeEngine();
	}
	
	private void setBrokerUrl(String brokerUrl)
	{		
        this.brokerUrl = brokerUrl;     
	}

	public boolean CheckSettings() {
		return true;
	}

	public void DoSettings() {
	}

	public boolean getAutoconnect() {
		return autoconnect;
	}

	public int getDebugOutput() {
		return 0;
	}

	public IEngineFactory getEngineFactory() {
		return engineFactory;
	}

	public String getEngineHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Fallback text used when the local host name cannot be resolved.
			return "<Unknown>";
		}
	}

	public int getMaxJobs() {
		return maxJobs;
	}

	public String getProviderName() {
		return providerName;
	}
	
	public String getServiceName()
	{
		return serviceName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public Vector getServiceInputParams()
	{
		return inputParams;
	}
	
	public Vector getServiceOutputParams()
	{
		return outputParams;
	}
	
	public String getServiceVersion()
	{
		return serviceVersion;
	}

	public void setMaxJobs(int maxJobs) {
		this.maxJobs = maxJobs;
	}

	/**
	 * SetEngineFactory must have been called before a broker is found. A new engine is created on
	 * each call; the not-ready case throws so that it shares the catch and its disconnect with
	 * failures from the factory.
	 */
	private void initializeEngine() {
		initializeConnectionManager();
		
		try
		{
			if(engineFactory.CreateEngine(logger).isReadyToConnect()) {
				logger.Log("Initialization complete. Provider is ready to connect.");
				connectionManager.start();
			}
			else {
				throw new Exception("Provider is not ready to connect.");
			}
		}
		catch( Exception ex) {
			logger.Log("Engine initialization failed: " + ex.getMessage());
			// Disconnect connection manager
			connectionManager.disconnect();
		}		
	}

    private class ShutdownHook extends Thread {
		ShutdownHook() {
		}

		/**
		 * The JVM calls this once, during shutdown.
		 */
		public void run() {
			disconnectAndTerminate();
		}
	}	
}
