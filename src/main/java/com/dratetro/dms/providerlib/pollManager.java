package com.dratetro.dms.providerlib;

import com.dratetro.dms.broker.BrokerProxy;
import com.dratetro.dms.broker.GlobalBrokerCore;
import com.dratetro.dms.broker.Notifiable;
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.EnumerationConstraints;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.MessageType;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterConstraints;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.workgroup.services.LoggerInterface;
import com.dratetro.gui.AvOptionPane;
import com.dratetro.utils.provider.JOB;
import com.dratetro.utils.provider.ProviderException;
import com.dratetro.utils.provider.ProviderJOBresults;
import com.dratetro.utils.provider.jobManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that processes jobs posted to the broker.
 * 
 */

public class pollManager extends TimerTask implements Notifiable
{

	/** The broker manager. */
	private jobManager _brokerManager = null;

	/** The processor. */
	private jobProcessor _processor = null;

	/** The logger. */
	private LoggerInterface _logger = null;

	/** The broker proxy. */
	private BrokerProxy _brokerProxy = null;

	/** The config. */
	private IProviderConfiguration _config = null;

	/** The status. */
	private IProviderStatus _status = null;

	/** The capabilities. */
	private CapabilitiesParameterList _capabilities = null;

	/**
	 * logger switch, set globally for all variables of this class. Allow for
	 * over-riding of log levels in the properties if this class is chosen for
	 * specific debugging.
	 */
	private static final Logger LOG = Logger.getLogger(pollManager.class.getPackage().getName());

	/**
	 * Initial capacity only, since the Vector can grow. The loop keeps it at or below _maxJobs.
	 * Index-based sequences on it rely on run() and disconnect holding this object's lock.
	 */
	private Vector<JOB> _ProcessingJobs = new Vector<JOB>(jobProcessor.kMaxJobs);

	/**
	 * Upper bound on concurrent jobs. SetMaxJobs can only lower it.
	 */
	private int _maxJobs = jobProcessor.kMaxJobs;

	private int _defaultMaxJobs = 1;

	/** The running. */
	private boolean _Running = false;

	/** The job in progress. */
	private boolean _jobInProgress;

	/** The elapsed. */
	private int _Elapsed;

	/** The job timer. */
	private Timer _JobTimer;

	/** The poll count. */
	private int _PollCount = 0;

	/** The status timer. */
	private int _StatusTimer = 0;

	/** The retry count. */
	private int _RetryCount;

	/** The need to reconnect. */
	private boolean _NeedToReconnect = false;

	/** The allow auto reconnect. */
	private boolean _AllowAutoReconnect = true;

	/** The first broker URL. */
	String _url1 = null;

	String _url2 = null;

	String _url3 = null;

	private String _connectedUrl = null;

	String _providerName = null;

	/** The workspace. */
	private String _Workspace;

	private String _UnityName;

	private String _BinName;

	private String _projectName;

	private boolean _binNameOfDay;

	private String _serviceName = "unknown";

	/** The initialized. */
	private boolean _Initialized = false;

	/** The shutdown. */
	private boolean _Shutdown = false;

	/** The _ini file reader. */
	private IProviderIniFileReader _ini_file_reader = null;

	/** Enables polling for joblist. */
	private boolean _JoblistDirty = false;

	/** The true if there are incoming messages waiting */
	private boolean _messagesWaiting = false;

	/**
	 * Holds a result whose submit may have failed, for resending on a later tick. Paired with
	 * _PersistentJob.
	 */
	private ProviderJOBresults _PersistentResult = null;

	private JOB _PersistentJob = null;

	private Timer _DisconnectTimer;

	/**
	 * With one-second ticks, the job list is polled at least every 10 s.
	 */
	private static final int kListJobsPolls = 10;

	private static final int kRetrySeconds = 30;

	private static final int kHourSeconds = 3600;

	private static final int kDefaultSubmitStatusInterval = 5;

	private int _submitStatusInterval = kDefaultSubmitStatusInterval;

	/** The failed reconnect count. */
	@SuppressWarnings("unused")
	private int _FailedReconnectCount = 0;

	/**
	 * Set when there is activity, so the next tick logs one job-count line and then clears it.
	 */
	boolean bReport = false;

	/**
	 * Writes the same field as setSubmitStatusInterval.
	 */
	public void setSubmitResultInterval(int interval)
	{
		_submitStatusInterval = interval;
	}

	/**
	 * Instantiates a new poll manager. Do not call Init. First call
	 * set_Settings if the logger is not present, then these paramters are set.
	 * Then call activate once the state of everything is known.
	 * 
	 * @param settings the settings
	 * @param logger the logger
	 * @param serviceName the service name
	 */
	public pollManager(IProviderConfiguration settings, LoggerInterface logger, String serviceName)
	{
		_logger = logger;
		_config = settings;
		// A no-op status, so _status is never null even without a status sink.
		_status = new NullStatus();
		_serviceName = serviceName;
		_Running = false;
		_RetryCount = 0;
		_Shutdown = false;
	}

	public pollManager(IProviderConfiguration settings, IProviderStatus status, LoggerInterface logger,
			String serviceName)
	{
		_logger = logger;
		_config = settings;
		_status = status;
		_serviceName = serviceName;
		_Running = false;
		_RetryCount = 0;
		_Shutdown = false;
	}

	/**
	 * Checks if is _ running.
	 * 
	 * @return true, if is _ running
	 */
	public boolean is_Running()
	{
		return _Running;
	}

	/**
	 * Sets the auto reconnect.
	 * 
	 * @param reconnect the new auto reconnect
	 */
	public void setReconnectAllowed(boolean reconnect)
	{
		_AllowAutoReconnect = reconnect;
	}

	/**
	 * Sets the submit status interval.
	 * 
	 * @param seconds the new submit status interval
	 */
	public void setSubmitStatusInterval(int seconds)
	{
		_submitStatusInterval = seconds;
	}

	/**
	 * Sets the broker proxy.
	 * 
	 * @param proxy the new broker proxy
	 */
	public void SetBrokerProxy(BrokerProxy proxy)
	{
		_brokerProxy = proxy;
		if (_brokerProxy != null)
		{
			_brokerProxy.SetCallBack(this);
		}
	}

	/*
	 * main entry point to start everything up - this branch is for user
	 * interfaced processors
	 */
	public void activate(String url1, String url2, String url3, String providerName)
	{
		logDebug("activate", "entering");
		if (_config.CheckSettings())
		{
			// && binds tighter than ||, so the wait happens when either url2 or url3 is non-empty.
			// An interrupt cuts the 60 s sleep short and is ignored.
			if ((url2 != null) && (url2.length() > 0) || ((url3 != null) && (url3.length() > 0)))
			{
				LOG.info("during startup, sleep for 60 seconds for the local broker to come up.");
				try
				{
					Thread.sleep(1000 * 60);
				}
				catch (InterruptedException e)
				{
				}
			}
			// Jobs left from earlier processing are cleaned up only after a successful connection.
			if (connectUrls(url1, url2, url3, providerName))
			{
				// clean up all the previous processing jobs
				_brokerManager.cleanupPreviousProcessingJobs();
			}
		}
		else
		{
			_status.SetStatus(0);
			_config.DoSettings();
		}

		// Reached whether or not the settings check or the connection succeeded. The poll timer
		// always starts, and run() handles reconnecting.
		_status.setConnectIntiated(false);

		// prepares the interval for running
		startPollTimer();
		logDebug("activate", "leaving");
	}

	private void startPollTimer()
	{
		_Elapsed = 0;

		// terminate the existing timer if there any
		if (_JobTimer != null)
		{
			_JobTimer.cancel();
			_JobTimer = null;
		}

		_JobTimer = new Timer(true);
		// a task is scheduled only once: a new one runs this poll loop on the new timer
		_JobTimer.schedule(new TimerTask()
		{
			public void run()
			{
				pollManager.this.run();
			}
		}, new Date(), 1000);
	}

	/**
	 * The status text is the job IDs separated by spaces, each followed by one space.
	 */
	protected void SetProcessingStatus()
	{
		if (_ProcessingJobs.size() == 0)
		{
			// no jobs are processed
			_status.SetStatus(2);
		}
		else
		{
			// jobs are in processing state
			String id = "";
			int size = _ProcessingJobs.size();
			for (int i = 0; i < size; i++)
			{
				JOB currentJob = _ProcessingJobs.elementAt(i);
				id += currentJob.GetJobID().toString() + " ";
			}

			if (size == 1)
			{
				_status.SetStatus(3, id); // single job
			}
			else
			{
				_status.SetStatus(18, id); // more than one job
			}
		}
	}

	/**
	 * Removes the job.
	 * 
	 * @param jobIndex the job index
	 */
	protected void removeJob(int jobIndex)
	{
		removeJob(jobIndex, false);
	}

	/**
	 * Removes the job.
	 * 
	 * @param jobIndex the job index
	 * @param abortProcessor the abort processor
	 */
	protected void removeJob(int jobIndex, boolean abortProcessor)
	{
		// An empty list makes this a no-op. An index outside the list throws
		// ArrayIndexOutOfBoundsException.
		if (_ProcessingJobs.size() > 0)
		{
			JOB job = _ProcessingJobs.elementAt(jobIndex);
			logDebug("removeJob", "Removing Job " + job.GetJobID().toString() + " out of " + _ProcessingJobs.size()
					+ " with index of " + jobIndex);

			// Abort is used for cancel messages, while a normal stop is used after results were
			// submitted.
			if (abortProcessor)
			{
				_processor.AbortJob(job.GetJobID());
			}
			else
			{
				_processor.stopJobRunning(job.GetJobID());
			}
			_ProcessingJobs.remove(jobIndex);
			// Keeps _jobInProgress in step with whether any job remains.
			if (_ProcessingJobs.size() > 0)
			{
				_jobInProgress = true;
			}
			else
			{
				_jobInProgress = false;
			}

		}
	}

	/**
	 * Connect to a single broker. Currently this is the normal broker
	 * 
	 * @return true, if successful
	 * @throws ProviderException
	 */
	private boolean connect(String url) throws ProviderException
	{
		_status.SetStatus(1, "Connecting to broker: " + url);
		long connectStart = System.currentTimeMillis();

		logNote("Connect", "new jobManager");
		if (_brokerProxy == null)
		{
			// The proxy set through SetBrokerProxy is passed on when present. Otherwise the
			// manager is built from the URL alone.
			_brokerManager = new jobManager(url, _capabilities);
		}
		else
		{
			_brokerManager = new jobManager(_brokerProxy, url, _capabilities);
		}

		_brokerManager.setLogger(_logger);

		logNote("Connect", "Have Connection, took " + (System.currentTimeMillis() - connectStart) + "mS");
		DMSResult result = _brokerManager.CheckStatus();
		if (result.equals(DMSResult.errNone) == true)
		{
			_Running = true;

			_connectedUrl = url;

			Date currentTime = new Date();
			LOG.config("Connect" + currentTime.toString() + "  Connection Established to " + url + " (MaxJobs="
					+ _maxJobs + ")");

			_status.SetStatus(2);

			_jobInProgress = false;

			logNote("Connect", "--Waiting-for-Job");

			_status.SetConnectState(2);

			System.out.println("Connected successfully");

		}
		else
		{
			_Running = false;

			_connectedUrl = null;

			LOG.severe("Connect --CONNECTION-FAILED--" + result.toString());

			boolean fatal = isFatalError(result);
			boolean connError = true;
			String connErrbuf = result.toString();
			String msgBuf = "\n  Error From Broker\n  Please Correct Problem!";
			handleConnectionError(fatal, connError, connErrbuf, msgBuf);
			_status.SetStatus(7, result.toString());

			System.out.println("Failed to connect");

			return false; // failed to connect
		}

		return true;
	}

	/**
	 * Tries the URLs in order and stops at the first success. Each attempt builds a new
	 * jobManager, and each failure goes through handleConnectionError.
	 */
	private void connectAny(String url1, String url2, String url3) throws ProviderException
	{

		if (connect(url1) == true)
		{
			return; // successfully connected
		}

		if (connect(url2) == true)
		{
			return; // successfully connected
		}

		// try one more time

		if (connect(url3) == true)
		{
			return; // successfully connected
		}
	}

	/**
	 * Connect.
	 * 
	 * @param url1
	 *            the first broker URL
	 * @param url2
	 *            the second broker URL
	 * @param url3
	 *            the third broker URL
	 * @param providerName
	 *            the provider name
	 * @return true, if successful
	 */
	private boolean connectUrls(String url1, String url2, String url3, String providerName)
	{
		_url1 = url1;
		_url2 = url2;
		_url3 = url3;
		_providerName = providerName;

		LOG.info("Connecting to URL(RMI does not use this port)=" + url1 + ",url2=" + url2 + ", url3=" + url3 + " for "
				+ providerName);
		System.out.println("Connecting to URL(RMI does not use this port)=" + url1 + ",url2=" + url2 + ", url3=" + url3
				+ " for " + providerName);

		GlobalBrokerCore.getInitialRMIPort();

		try
		{
			_processor = new jobProcessor(_logger, _config.getEngineFactory());
			_processor.SetDefaultWorkSpace(_Workspace);
			_processor.SetBinName(_BinName);
			_processor.SetBinNameOfDay(_binNameOfDay);
			_processor.SetProjectName(_projectName);
			_processor.SetUnityName(_UnityName);

			_capabilities = null;
			Vector autoSettings = _processor.GetSettings();

			// Create EnumerationConstraints object and assoc vector with it.
			if ((autoSettings != null) && (autoSettings.size() > 0))
			{
				ParameterConstraints parent = new ParameterConstraints(); // Create the parent ParamConstraints object...
				EnumerationConstraints enumCon = new EnumerationConstraints(parent); // ...and pass it as the
																						// arg to the
																						// EnumerationConstraints
																						// constructor.
				enumCon.assignFromVector(autoSettings); // Assign the contents of autoSettings[] into the
				// EnumerationConstraints.

				_capabilities = new CapabilitiesParameterList();
				_capabilities.SetServiceName(_serviceName);
				_capabilities.SetProviderName(_providerName);

				Parameter param = new Parameter();
				param.setName("setting");
				param.setType(ParameterType.kEnumeration);
				param.setConstraints(enumCon.getConstraints());
				_capabilities.addElement(param);
			}
			else
			{
				// Without settings from the processor, no capabilities are built and no broker
				// connection is attempted. _Running stays false.
				_processor = null;
				_Running = false;
				LOG.log(Level.SEVERE, "Connect --Flatten dll Missing or Unable to get Settings");
				_status.SetStatus(7, "\nUnable to access Flatten");
			}

			if (_processor != null)
			{
				try
				{
					connectAny(url1, url2, url3);
				}
				catch (Exception e)
				{
					_status.SetStatus(0, "Connection Failed!");
					LOG.log(Level.SEVERE, "Connect Exception at connect =", e);
				}
			}
		} // end try
		catch (Exception ex)
		{
			_status.SetStatus(0, "Connection Failed!");
			LOG.log(Level.SEVERE, ex.getMessage(), ex);
		}// end catch

		// Registers this object as the proxy callback, so broker notifications arrive in notify().
		if (null != _brokerManager)
		{
			SetBrokerProxy(_brokerManager.GetProxy());
		}

		// Forces a job-list query on the first tick instead of waiting for the periodic poll.
		_JoblistDirty = true;

		if (_Running)
		{
			LOG.info("Connected successfully");
			System.out.println("Connected successfully");
		}
		return _Running;
	} // end of connect function

	/**
	 * Gets the jobInProgress status.
	 * 
	 * @return the job in progress
	 */
	public boolean jobRunning()
	{
		return _jobInProgress;
	}

	/** Disconnect and cause the Running flag to fall. */
	public void disconnect()
	{
		logNote("disconnect", "entering");
		try
		{
			System.out.println("before Timer");
			// Cancelling the timer stops future ticks but does not interrupt a tick already
			// running. The synchronized block below waits for that tick to finish.
			if (_JobTimer != null)
			{
				_JobTimer.cancel();
				_JobTimer = null;
			}

			System.out.println("before _DisconnectTimer");
			if (_DisconnectTimer != null)
			{
				_DisconnectTimer.cancel();
				_DisconnectTimer = null; // If there is a disconnect timer, cancel it.
			}

			_PollCount = 0;

			System.out.println("before _Running = " + _Running);
			if (_Running == true)
			{
				logNote("Disconnect", "");

				// Holds the same lock as run() and notify(), so the job list cannot change
				// underneath the result loop.
				synchronized (this)
				{
					if (_processor != null)
					{
						_status.SetStatus(19);

						if (_jobInProgress == true)
						{
							logDebug("Disconnect", "Submitting results for current job size of: " + _ProcessingJobs.size());
							int endIndex = _ProcessingJobs.size();
							if (endIndex > 0)
							{
								endIndex -= 1;
							}

							// Iterate from the end because each successful sendResults removes its
							// entry. With an empty list, endIndex stays 0 and sendResults(0) fails
							// its range check, so only "Bad send result" is logged.
							for (int i = endIndex; i >= 0; --i)
							{
								String msg;
								if (sendResults(i, null, new JobError("User Abort"), null, null))
								{
									msg = "Good send result";
								}
								else
								{
									msg = "Bad send result";
								}
								logDebug("Disconnect", msg);
							}
						}
						logDebug("Disconnect", "Done sending results with current job size of: " + _ProcessingJobs.size());

						logDebug("Disconnect", "Processing unsent results");
						boolean b = processUnsentResults();
						logDebug("Disconnect", "Done Processing unsent results: " + b);

						_processor.Stop(); // Stop mediaprocessor engine running elements
						_processor.Terminate(); // The jobProcessor terminate method handles terminating the engine object
						// Nulled so that a later run() or checkRunningJobs sees no processor.
						_processor = null; // if one exists so there is no need to call engine.terminate here also.
					} // end if

					if (_status != null)
					{
						_status.SetStatus(6);
					}

					// Reached only when _Running was true, which is set only after a jobManager
					// was created.
					_brokerManager.Disconnect("User Abort");

					if (_status != null)
					{
						_status.SetConnectState(0); // Disconnected
						_status.SetStatus(0);
						_status.setConnectIntiated(false); // set control flag after disconnection
					}
				} // end of the synchronized ciritical section.
			} // end disconnect element
			else
			{
				// if there is not a connect, just terminate the processor.
				if (_processor != null)
				{
					logNote("Disconnect", "terminate jobProcessor");
					System.out.println("before Terminate");
					_processor.Terminate();
				}
			}
		} // end try

		catch (Exception ex)
		{
			logNote("Disconnect", "Error Disconnecting..." + ex);
		}

		System.out.println("before leaving disconnect");
		logNote("Disconnect", "Log Leaving method with current job size of: " + _ProcessingJobs.size());
		logDebug("Disconnect", "Leaving method with current job size of: " + _ProcessingJobs.size());
	} // end of disconnect function

	/** Temination sequence - closes down all moduals. */
	public void terminate()
	{
		LOG.info("terminate Entering");
		this._NeedToReconnect = false;
		this._Shutdown = true;

		// Disconnect Automatically to keep Broker up to date with provider status
		if (null != _DisconnectTimer)
		{
			_DisconnectTimer.cancel();
			_DisconnectTimer = null;
		}
		_DisconnectTimer = new Timer(true);
		DisconnectTask task = new DisconnectTask();
		_DisconnectTimer.schedule(task, new Date(), 1000);
		// Returns after the task signals, after 120000 ms (two minutes), or on interrupt,
		// whichever comes first.
		task.awaitDisconnect();

		LOG.info("terminate Leaving");
	}

	/** Report to the jobProcessor the work space. */
	public void SetDefaultWS(String workspace)
	{
		_Workspace = workspace;
	}

	/**
	 * Set the working bin name.
	 * 
	 * @param binName  The name of the working bin to reference.
	 */
	public void SetBinName(String binName)
	{
		this._BinName = binName;
	}

	public void SetProjectName(String projName)
	{
		this._projectName = projName;
	}

	/**
	 * Set whether the working bin name is today's date.
	 * 
	 * @param useDailyBins  When True the bin name used to create the job list
	 *            will be todays date.
	 */
	public void SetBinNameOfDay(boolean useDailyBins)
	{
		this._binNameOfDay = useDailyBins;
	}

	/**
	 * Set the unity name.
	 * 
	 * @param unityName  The unity name passed to the job processor.
	 */
	public void SetUnityName(String unityName)
	{
		this._UnityName = unityName;
	}

	/**
	 * Sets the max jobs.
	 * 
	 * @param maxJobs the new max jobs
	 */
	public void SetMaxJobs(int maxJobs)
	{
		// _maxJobs only ever decreases. It starts at jobProcessor.kMaxJobs and is lowered to any
		// smaller request, but a larger request later cannot raise it back.
		_defaultMaxJobs = maxJobs;
		// there is a upper limit for the max jobs
		// the default max could be smaller
		if (_maxJobs >= _defaultMaxJobs)
		{
			_maxJobs = _defaultMaxJobs;
		}
		else
		{
			logDebug("SetMaxJobs", "User specified " + _defaultMaxJobs + " jobs. Max jobs set to " + _maxJobs);
		}
	}

	/**
	 * Sets the status timer.
	 * 
	 * @param interval the new status timer
	 */
	public void SetStatusTimer(int interval)
	{
		// Negative intervals are clamped to 0.
		if (interval < 0)
		{
			_StatusTimer = 0;
		}
		else
		{
			_StatusTimer = interval;
		}
	}

	/**
	 * Checks if is fatal error.
	 * 
	 * @param result
	 *            the result
	 * @return true, if is fatal error
	 */
	private boolean isFatalError(DMSResult result)
	{
		// Every result is treated as fatal. Callers therefore always end with _Running false on a
		// broker error.
		return true;
	}

	private void printJobs()
	{
		try
		{
			LOG.info("Number of jobs in pollManager= " + _ProcessingJobs.size());
			for (JOB job : _ProcessingJobs)
			{
				if (job != null)
				{
					String id = job.GetJobID().toString();
					String jobName = "";
					if (job.GetJobInfo() != null)
					{
						jobName = job.GetJobInfo().iName;
					}
					LOG.info("ID=" + id + ", jobname=" + jobName);
				}
			}
			_processor.printDebugInformation();
		}
		catch (Throwable e)
		{
			// we don't care any error
		}
	}

	/**
	 * Main running thread.
	 */

	public synchronized void run()
	{
		try
		{
			if (_Shutdown == true)
			{
				// shuts down the timer
				if (_JobTimer != null)
				{
					System.out.println("cancelling Timer");
					_JobTimer.cancel();
					_JobTimer = null;
				}
				LOG.info("shutdown in progress");
				return;
			}

			_Elapsed += 1000;

			if (bReport)
			{
				String message = _ProcessingJobs.size() + " Current jobs out of " + _maxJobs + " max"
						+ ", jobprocessor has " + _processor.getUsedNumberOfRunners() + " jobs";
				logDebug("PM Thread", message);
			}
			bReport = false;

			if (_Running == false)
			{
				// Needs setIniFileReader to have been called. Otherwise this throws on every tick
				// and the outer catch logs it.
				_ini_file_reader.GetSettings();
				// fixConnection may sleep kRetrySeconds inside this synchronized method. That
				// blocks later ticks, notify() and disconnect's critical section for that time.
				fixConnection();
				return;
			}

			_PollCount++;

			// Check for messages (CANCEL_JOB messages only so far).
			// But not on every timer pass (if there is no job messages have been received).
			if (true == this._messagesWaiting)
			{
				ArrayList<MessageInfo> messages = _brokerManager.CheckForMessageList();
				HandleMessageList(messages);
				_messagesWaiting = false;
			}

			// Always try to submit the result if there is.
			processUnsentResults();

			// jobs will run only until the maximun of jobs reaches
			// to the capability of number of runners
			if (_ProcessingJobs.size() < _maxJobs)
			{
				// set the connection and status to Processing state
				SetProcessingStatus();

				if (_ProcessingJobs.size() > 0)
				{
					try
					{
						// Pause briefly when jobs are already running. This delays only this timer
						// thread, and the lock is still held.
						Thread.sleep(500);
					}
					catch (Exception e)
					{
					}
				}

				// The job list is fetched when a notification or an earlier accept marked it
				// dirty, or on every kListJobsPolls-th tick as a fallback. At most one job is
				// started per tick.
				if ((true == this._JoblistDirty) || (_PollCount % kListJobsPolls == 0))
				{
					long t1 = System.currentTimeMillis();
					this._JoblistDirty = false;

					bReport = true;

					Vector<JobID> jobIDList = this._brokerManager.ListJobs(1);

					if (jobIDList == null || jobIDList.size() == 0)
					{
						// there are no jobs to be requested
						// at this point, I don't what to display a warning to user
						// because every job finishes, it will poll the broker
					}
					else
					{

						logNote("PM Thread", "ListJobs returned " + jobIDList.size() + " jobs (1st ID = "
								+ jobIDList.elementAt(0).toString() + ")");

						JobInfo info = new JobInfo();
						JobParameterList params = new JobParameterList();
						// get the first one
						JOB nextJob = new JOB(jobIDList.firstElement(), info, params);

						if (nextJob == null)
						{
							DMSResult result = this._brokerManager.CheckStatus();
							LOG.severe("PM Thread GetJob-Error-" + result.toString());
							_status.SetStatus(10, result.toString());
						}
						else
						{
							// A new job is accepted only when no result is waiting for resend.
							// This keeps a single persistent slot, which processUnsentResults
							// drains first on a later tick.
							if ((_PersistentResult == null) && (_PersistentJob == null)
									&& this._brokerManager.AcceptJob(nextJob))
							{
								_ProcessingJobs.addElement(nextJob);
								logDebug("PM Thread", "Adding " + nextJob.GetJobID().toString() + " with total job size of "
										+ _ProcessingJobs.size());

								_jobInProgress = true;

								SetProcessingStatus();

								ProviderJOBresults jpResults;

								Date currentTime = new Date();
								logNote("PM Thread", currentTime.toString() + "Start Job " + nextJob.GetJobID().toString());
								jpResults = this._processor.RunJob(nextJob);

								// If the processing list emptied while RunJob ran, the processor
								// is stopped and this tick ends without submitting anything.
								if (!this._jobInProgress)
								{
									_processor.Stop();
									return;
								}

								logDebug("PollManager", "After Run Job");

								if (jpResults != null)
								{
									// if the job status is Processing, no need to update percent done
									if (jpResults.GetStatus().equals("Processing"))
									{
										logDebug("PollManager", "Processing");
									}
									else if (jpResults.GetPerCentDone() == 100)
									{
										logDebug("PollManager", "Complete");

										jpResults.SetJobID(nextJob.GetJobID().toString());
										this._brokerManager.SubmitStatus(jpResults);

										JobError err = new JobError("");
										nextJob.GetJobInfo().setJobError(err);
										nextJob.GetJobInfo().setCompleteTime(new Date());
										nextJob.SetJobResults(new JobParameterList(nextJob.GetJobID()));
										try
										{
											// Store the result before submitting so that a failed
											// or throwing SubmitResults leaves it for
											// processUnsentResults to resend. The fields are
											// cleared only after a successful submit.
											_PersistentResult = jpResults;
											_PersistentJob = nextJob;

											// format the result element
											String mobIds = "";
											Parameter p = nextJob.GetJobParams().GetParameter("mob");
											if (p != null)
											{
												mobIds = p.getValue();
												logNote("PM Thread", "Start Job Its a Master Clip and source mobid is"
														+ mobIds);
											}
											Parameter sParam = new Parameter();
											sParam.setName("Result");
											sParam.setType(ParameterType.kMobID);
											sParam.setValue(mobIds);
											nextJob.GetJobResults().addElement(sParam);
											boolean bret = this._brokerManager.SubmitResults(nextJob);
											if (bret == true)
											{
												// nextJob was appended last, so the last index
												// refers to it unless the list changed while RunJob
												// ran.
												int jobIndex = _ProcessingJobs.size() - 1;
												JOB job = _ProcessingJobs.elementAt(jobIndex);
												logDebug("Run", "Removing Job " + job.GetJobID().toString() + " out of "
														+ _ProcessingJobs.size());

												removeJob(jobIndex);

												logDebug("Run", _ProcessingJobs.size() + " jobs left");

												// Housekeeping
												_PersistentResult = null;
												_PersistentJob = null;
											}
										}
										catch (Exception ex)
										{
											// if this exception happened, there are something wrong with broker connection

											LOG.log(Level.SEVERE, "pollManager timer thread got Exception", ex);
											ex.printStackTrace();

											//just ignore the error and the _NeedToReconnect may bring us back to the right
											// track
											checkBrokerStatus();
										}

									}
									else
									{
										logDebug("PollManager", "Job failed");
										// sendResults sets _PersistentJob, so together these allow
										// a resend if the submit fails.
										_PersistentResult = jpResults; // required to handle automatic re-connection
																						// issues.
										sendResults(_ProcessingJobs.size() - 1, jpResults.GetResult(),
												new JobError(jpResults.GetError()), null, null);
									}
								}

							}
							else
							{
								// we cannot do anything with the jobs
								// the connection status will allow us to know more
								DMSResult result = this._brokerManager.CheckStatus();
								// if the result is not errNoJobs, then display anything
								if (!result.equals(DMSResult.errNone) && !result.equals(DMSResult.errNoJobs))
								{
									_status.SetStatus(10, result.toString());
								}
							}

							// Re-mark dirty so the next tick lists again and can pick up another
							// job, up to _maxJobs.
							_JoblistDirty = true; // Check again for waiting jobs
						} // End of Poll Process
					}

					long t2 = System.currentTimeMillis();

					LOG.info("Timing: ListJobs from " + _providerName + " took " + (t2 - t1) + " msec");
				}
			}

			// check for the broker status
			if (checkBrokerStatus() == false)
			{
				// if true == _NeedToReconnect, it will try to re-enable the connection when it is timed out
				// we don't need to check everything when it is offline
				return;
			}

			// Submit percent done if the interval rolls around.
			if (_PollCount % _submitStatusInterval == 0)
			{
				checkRunningJobs();

			} // end if _PollCount ...

		} // end try
		catch (Exception ex)
		{
			// we will try to get it up and running

			LOG.log(Level.SEVERE, "pollManager timer thread got Exception", ex);
			ex.printStackTrace();

			//just ignore the error and the _NeedToReconnect may bring us back to the right track
			checkBrokerStatus();
		}
	}

	public void setBroker(String url1, String url2, String url3)
	{
		_url1 = url1;
		_url2 = url2;
		_url3 = url3;
	}

	public void setProvider(String providerName)
	{
		_providerName = providerName;
	}

	public void setIniFileReader(IProviderIniFileReader reader)
	{
		_ini_file_reader = reader;
	}

	/**
	 * Check the broker status and flag a reconnect if necessary and allowed.
	 * 
	 * @return true if the broker is connected ok
	 */
	private boolean checkBrokerStatus()
	{
		DMSResult result = _brokerManager.CheckStatus();
		// errNoJobs and errJobNotProcessing count as a healthy connection, just like errNone.
		if (((result.equals(DMSResult.errNone)) || (result.equals(DMSResult.errNoJobs))
				|| (result.equals(DMSResult.errJobNotProcessing))) == false)
		{
			bReport = true;

			// isFatalError always returns true, so any other result stops running and flags a
			// reconnect when auto-reconnect is allowed.
			boolean fatal = isFatalError(result);
			boolean connError = true;
			String connErrbuf = result.toString();
			String msgBuf = "\n  Error From Broker. Please Correct Problem!";
			handleConnectionError(fatal, connError, connErrbuf, msgBuf);

			return false;
		}
		return true;
	}

	public void HandleMessageList(ArrayList<MessageInfo> list)
	{
		for (MessageInfo msgInfo : list)
		{
			HandleMessage(msgInfo);
		}
	}

	/**
	 * Internal method to process messages from other entities
	 */
	public void HandleMessage(MessageInfo msgInfo)
	{
		try
		{
			if (msgInfo != null)
			{
				MessageType type = msgInfo.getType();
				String body = msgInfo.getBody();

				logNote("HandleMessage", "Processing a message:");
				logNote("HandleMessage", "-----------------------------------------------------");
				logNote("HandleMessage", "       ID: " + msgInfo.getID().toString());
				logNote("HandleMessage", "     Type: " + type.toString());
				logNote("HandleMessage", "     From: " + msgInfo.getFrom().toString());
				logNote("HandleMessage", "       To: " + msgInfo.getTo().toString());
				logNote("HandleMessage", "-----------------------------------------------------");
				logNote("HandleMessage", "     Body: " + body + "###");
				logNote("HandleMessage", "-----------------------------------------------------");

				if (type.equals(MessageType.CANCEL_JOB))
				{
					JOB anyJob = null;
					boolean found = false;
					// Search from the end and stop at the first job whose ID string equals the
					// message body.
					int i = _ProcessingJobs.size() - 1;

					while (i >= 0)
					{

						anyJob = _ProcessingJobs.elementAt(i);
						logNote("HandleMessage", "Looping jobIndex=" + i + ",id=" + anyJob.GetJobID().toString());

						if (anyJob.GetJobID().toString().equals(body))
						{
							logNote("HandleMessage", "Found Job, jobIndex=" + i);
							found = true;
							_status.SetStatus(20, anyJob.GetJobID().toString());

							logNote("HandleMessage", "Before Aborting job");

							_processor.AbortJob(anyJob.GetJobID());

							Date currentTime = new Date();
							logNote("HandleMessage", currentTime.toString() + "\n  Job " + anyJob.GetJobID() + " Aborted");
							JobError err = new JobError("");
							anyJob.GetJobInfo().setJobError(err);

							logNote("HandleMessage", currentTime.toString() + " - Job " + anyJob.GetJobID() + " Aborted");

							logDebug("HandleMessage", "Removing Job " + anyJob.GetJobID().toString() + " out of "
									+ _ProcessingJobs.size());

							removeJob(i, true);

							logDebug("HandleMessage", _ProcessingJobs.size() + " jobs left");
							break;
						}

						i = i - 1;
					}

					if (found == false)
					{
						logNote("HandleMessage", "NOT FOUND, do not submit result");
						// The cancelled ID is not being processed here, so an empty result is
						// still submitted for it with errors ignored.
						JobID jid = new JobID(body);
						JobInfo ji = new JobInfo();
						ji.setID(jid);
						ji.setState(6);
						anyJob = new JOB(jid);
						anyJob.SetJobInfo(ji);
						JobParameterList jpl = new JobParameterList(anyJob.GetJobID());
						anyJob.SetJobResults(jpl);

						this._brokerManager.SubmitResultsIgnoreError(anyJob);
					}
				}
				else
				{
					logNote("HandleMessage", "Message Received from: " + msgInfo.getFrom().toString());
					logNote("HandleMessage", "  " + msgInfo.getBody());
				}
			} // Valid MessageInfo passed in

		} // try
		catch (Exception ex)
		{
			LOG.log(Level.SEVERE, ex.getMessage(), ex);
		}
	} // end of Method HandleMessage

	/**
	 * Pads each field to two digits. For example, 3725 s gives 1 h, 2 min and 5 s, which formats
	 * as "01:02:05". 45 s gives "00:00:45", and 0 gives "00:00:00".
	 */
	private String formatTime(long seconds)
	{
		long time = seconds;
		long hours = time / kHourSeconds;
		time -= hours * kHourSeconds;

		long minutes = time / 60;
		time -= minutes * 60;

		long secs = time;

		String formatedTime = "00:";
		if (hours != 0)
		{
			if (hours < 10)
			{
				formatedTime = "0" + hours + ":";
			}
			else
			{
				formatedTime = "" + hours + ":";
			}
		}
		if (minutes != 0)
		{
			if (minutes < 10)
			{
				formatedTime = formatedTime.concat("0" + minutes + ":");
			}
			else
			{
				formatedTime = formatedTime.concat("" + minutes + ":");
			}
		}
		else
		{
			formatedTime = formatedTime.concat("00:");
		}
		if (secs != 0)
		{
			if (secs < 10)
			{
				formatedTime = formatedTime.concat("0" + secs);
			}
			else
			{
				formatedTime = formatedTime.concat("" + secs);
			}
		}
		else
		{
			formatedTime = formatedTime.concat("00");
		}
		return formatedTime;
	}

	/**
	 * Handle connection error.
	 * 
	 * @param fatal
	 *            the fatal
	 * @param connErr
	 *            the conn err
	 * @param connErrbuf
	 *            the conn errbuf
	 * @param msgBuf
	 *            the msg buf
	 */
	private void handleConnectionError(boolean fatal, boolean connErr, String connErrbuf, String msgBuf)
	{
		if (fatal == true)
		{
			// After this, run() routes every tick to fixConnection until a reconnect succeeds.
			this._Running = false;
			this._status.SetConnectState(0);

			if (_AllowAutoReconnect == true)
			{
				// The reconnect flag follows connErr only when auto-reconnect is allowed. If it is
				// not allowed, the flag keeps its previous value.
				this._NeedToReconnect = connErr;
			}

		}

		if (connErrbuf != null)
		{
			_status.SetStatus(7, connErrbuf); // Error from broker
		}

		// Only checked for null. The logged text is fixed and does not include msgBuf.
		if (msgBuf != null)
		{
			String buffer = "Connection Failed, Error " + connErrbuf + "\n  Error From Broker\n  Please Correct Problem!";
			LOG.severe(buffer);
			return;
		}
	}

	/**
	 * Send results.
	 * 
	 * @param jobIndex
	 *            the job index
	 * @param resultStr
	 *            the result str
	 * @param jError
	 *            the j error
	 * @param result
	 *            the result
	 * @param failedClipsParam
	 *            the failed clips param
	 * @return true, if successful
	 */
	private boolean sendResults(int jobIndex, String resultStr, JobError jError, Parameter result,
			Parameter failedClipsParam)
	{
		boolean bRet = false;
		try
		{
			logDebug("SendResults", "Entering ");
			// Verify the input is valid (must be an index within the size of the job container).
			if (jobIndex < 0)
			{
				logDebug("SendResults", "Cannot have negative index for a vector container: " + jobIndex);
				return bRet;
			}

			// Find the job.
			int jobSize = _ProcessingJobs.size();
			int nLastIndex = jobSize - 1;
			// An index past the end returns false before the empty-list branch below is reached.
			if (nLastIndex < jobIndex)
			{
				return bRet;
			}

			JOB job = null;

			if (jobSize <= 0)
			{
				_jobInProgress = false;
				return true;
			}
			else
			{
				job = _ProcessingJobs.elementAt(jobIndex);
			}
			logDebug("SendResults", "Job size " + _ProcessingJobs.size() + " with job " + job.GetJobID().toString()
					+ " with index of " + jobIndex);

			JobError err = new JobError(jError.toString());
			err.setSeverity(jError.getSeverity());

			logDebug("SendResults", "setting job results with id = " + job.GetJobID().toString());
			job.SetJobResults(new JobParameterList(job.GetJobID()));
			job.GetJobInfo().setJobError(err);

			String jid = job.GetJobID().toString();
			logDebug("SendResults", "Get Job parameters with id = " + jid);
			JobParameterList jpl = job.GetJobParams();

			// The processor's stored result takes precedence, and resultStr is used only when the
			// processor has none.
			String tempStr = _processor.GetResult(job.GetJobID());

			if (tempStr == null && resultStr != null)
			{
				tempStr = resultStr;
			}

			LOG.info("SendResults " + job.GetJobID() + "    result = " + tempStr);

			// A "Result" entry already in the job parameters is reused and overwritten. Otherwise
			// a new kString parameter is created.
			Parameter pRes = jpl.GetParameter("Result");
			if (pRes == null)
			{
				pRes = new Parameter();
				pRes.setName("Result");
				pRes.setType(ParameterType.kString);
			}
			pRes.setValue(tempStr);
			job.GetJobResults().addElement(pRes);
			if (result != null)
			{
				job.GetJobResults().addElement(result);
			}
			if (failedClipsParam != null)
			{
				job.GetJobResults().addElement(failedClipsParam);
			}

			Date currentTime = new Date();
			// set the job completed time
			job.GetJobInfo().setCompleteTime(currentTime);

			tempStr = jError.toString();
			// if the error is because of abort, then the status of job will be change accordingly
			if (tempStr != null && tempStr.equals("User Abort"))
			{
				logDebug("SendResults", "Abort error for: " + job.GetJobID().toString() + " out of "
						+ _ProcessingJobs.size() + " with index of " + jobIndex);
				ProviderJOBresults jpr = new ProviderJOBresults();
				jpr.SetPerCentDone(0);
				logDebug("SendResults", "Abort error. Setting percentDone to 0 for " + job.GetJobID().toString());
				jpr.SetJobID(job.GetJobID().toString());
				logDebug("SendResults", "Submitting status results to jobManager for: " + job.GetJobID().toString()
						+ " with a current status of " + jpr.GetStatus());
				this._brokerManager.SubmitStatus(jpr);
			}

			// Submit the Job.
			// Store it in case we need to push it up to the broker during reconnect recovery.
			this._PersistentJob = job;
			logDebug("SendResults", "Submitting job results to jobManager for: " + job.GetJobID().toString());

			long t1 = System.currentTimeMillis();
			bRet = this._brokerManager.SubmitResults(job);
			long t2 = System.currentTimeMillis();

			LOG.info("Timing: SubmitResults " + (t2 - t1) + " msec");

			if (bRet)
			{
				// Make sure we did not get a user abort and dequeue someone.
				if (_ProcessingJobs.size() - 1 < jobIndex)
				{
					return false;
				}
				removeJob(jobIndex);
				// Housekeeping
				_PersistentResult = null;
				_PersistentJob = null;
			}

			logDebug("SendResults", "leaving with job size of " + _ProcessingJobs.size());
		}

		catch (Exception ex)
		{
			logDebug("SendResults", "Exception: " + ex);
			// Logs only the top stack frame. The method then reports failure.
			logDebug("SendResults", "Stack: " + ex.getStackTrace()[0]);
			bRet = false;
		}

		return bRet;
	}

	/**
	 * The process exits in both cases. The dialog is shown only when foundLPT is true.
	 */
	private void exitOnMissingDongle(boolean foundLPT)
	{
		if (foundLPT == true)
		{
			AvOptionPane.showMessageDialog(null, "Could not find valid ProEncode Provider Dongle", 0);
			System.exit(0);
		}

		System.exit(0);
	}

	/** Sleep, allowing the broker to be brought up if we came up before broker. */
	private void retryDelay()
	{

		try
		{
			LOG.info("Retrying connection in " + kRetrySeconds + " seconds");
			Thread.sleep(kRetrySeconds * 1000);
		}
		catch (Exception ex)
		{
			// don't really care about this exception
			LOG.log(Level.INFO, "Failed to sleep", ex);
		}
	}

	private boolean fixConnectionToBroker(String url) throws ProviderException
	{
		LOG.info("fixConnectionToSpecificBroker(" + url + ")");

		Date currentTime = new Date();

		// An existing manager is reused through ReConnect. A new one is created only when none
		// exists yet.
		if (_brokerManager == null)
		{
			_brokerManager = new jobManager(url, _capabilities);
			_brokerManager.setLogger(_logger);
		}
		else
		{
			long t1 = System.currentTimeMillis();

			LOG.info("ReConnect(" + url + ")");
			this._brokerManager.ReConnect(url);

			LOG.info("FixConnection ReConnect took " + (System.currentTimeMillis() - t1) + "mS");
		}

		_Running = true;

		DMSResult result = this._brokerManager.CheckStatus();
		if (((result.equals(DMSResult.errNone)) == true))
		{
			_Running = true;
			_connectedUrl = url;

			_status.SetConnectState(2);

			LOG.info("FixConnection " + currentTime.toString() + "Connection Re-Established");
			System.err.println(currentTime.toString() + "Connection Re-Established");

			LOG.info("re-register notification");

			// Re-registers this object as the callback on the proxy after reconnecting, so
			// notifications resume.
			SetBrokerProxy(_brokerManager.GetProxy());

			String id = "";
			int size = _ProcessingJobs.size();
			for (int i = 0; i < size; i++)
			{
				JOB currentJob = _ProcessingJobs.elementAt(i);
				id += currentJob.GetJobID().toString() + " ";
			}

			if (size == 1)
			{
				_status.SetStatus(3, id); // single job
			}
			else
			{
				_status.SetStatus(18, id); // more than one jobs
			}

			_NeedToReconnect = false;

		}
		else
		{

			_Running = false;
			_connectedUrl = null;

			LOG.info("FixConnection, --Connection NOT Established--" + result.toString());
			_status.SetStatus(7, result.toString());

			System.err.println("Connecting to " + url + " Failed because " + result.toString()
					+ ", please check .ini file for hostname and broker is running");

			return false;
		}
		return true;
	}

	/** Try to re-connect to all possible brokers. */
	private void fixConnection()
	{

		LOG.info("FixConnection(" + _url1 + ",url2=" + _url2 + ",url3=" + _url3 + ")");

		// A reconnect is tried only when a connection error flagged it. If nothing was flagged and
		// auto-reconnect is off, the process exits. If neither condition holds, nothing happens
		// and each tick returns here again.
		if (_NeedToReconnect == true)
		{
			_FailedReconnectCount++;
			retryDelay(); // Retry delay for kRetrySeconds seconds.

			try
			{
				// Short-circuit order: url2 is tried only if url1 fails, and url3 only if both
				// fail. A ProviderException from any attempt skips the rest.
				if (fixConnectionToBroker(_url1) == false && fixConnectionToBroker(_url2) == false)
				{
					fixConnectionToBroker(_url3);
				}
			}
			catch (ProviderException e)
			{
				handleConnectionError(true, true, e.getError() + "\nNo Connection!",
						"\n  Attempted Re-Connect Failed");
			}

			if (_Running == true)
			{
				_FailedReconnectCount = 0;
			}

		}
		else if (_AllowAutoReconnect == false)
		{

			LOG.severe("Failed to connect to broker and reconnect is not allowed");

			System.exit(0);
		}

	}

	private void checkRunningJobs() throws Exception
	{

		try
		{
			// No check is made after disconnect cancelled the timer, or when no job is listed.
			if ((_jobInProgress == false) || (_ProcessingJobs.size() <= 0) || (_JobTimer == null))
			{
				// there is no running jobs
				return;
			}

			// something has to be done because there are running jobs
			// there may be cancelled because it succeeded or failed
			// so do a check for percent done or state changes
			bReport = true;

			long t1 = System.currentTimeMillis();

			ProviderJOBresults jpResults = null;

			// Walk from the last index down because sendResults removes entry i on success. Lower
			// indices still to be visited keep their positions.
			for (int i = _ProcessingJobs.size() - 1; i >= 0; --i)
			{
				logDebug("CheckRunningJobs", "Submitting results for current job size of: " + _ProcessingJobs.size()
						+ " with index of " + i);
				JOB currentJob = _ProcessingJobs.elementAt(i);

				if (_processor == null)
				{
					throw new Exception("jobProcessor is not initialized");
				}

				jpResults = this._processor.GetJobStatus(currentJob.GetJobID());

				LOG.info("jpResults.GetStatus()=" + jpResults.GetStatus());

				// if the jobstatus is not Processing Or Post-Processing, which means the job goes to failed or
				// succed(stopped), then submit the status and results back to the broker by this way:
				if (!jpResults.GetStatus().equals("Processing") && !jpResults.GetStatus().equals("Post-Processing"))
				{
					jpResults.SetPerCentDone(100);
					jpResults.SetJobID(currentJob.GetJobID().toString());
					this._brokerManager.SubmitStatus(jpResults);
					logNote("CheckRunningJobs", "jobstatus = " + jpResults.GetStatus());
					_status.SetStatus(4);

					// at this point, the job is complete
					currentJob.SetJobResults(new JobParameterList(currentJob.GetJobID()));
					Parameter failedClipsParam = null;
					Parameter result = null;
					JobError err = new JobError("");

					if (jpResults.GetStatus().equals("Error"))
					{
						// A processor-side "Unexpected Job Abort" is reported as "User Abort".
						// That makes sendResults also submit a 0% status for the job.
						if (jpResults.GetError().equals("Unexpected Job Abort"))
						{
							err = new JobError("User Abort");
						}
						else
						{
							err = new JobError(jpResults.GetError());
						}
					}

					// at this point, send the status back to Broker!
					this._PersistentResult = jpResults;

					if (sendResults(i, jpResults.GetResult(), err, result, failedClipsParam) == false)
					{
						_status.SetStatus(11, this._brokerManager.CheckStatus().toString());

						// check the status of broker
						checkBrokerStatus();

					} // end of failure if

				}
				else if (jpResults.isPercentDoneUpdated() == true)
				{
					jpResults.SetJobID(currentJob.GetJobID().toString());
					this._brokerManager.SubmitStatus(jpResults);
				} // end of if jpResults.GetStatus()

			} // end of for loop

			long t2 = System.currentTimeMillis();

			LOG.fine("Timing: CheckRunningJobs " + (t2 - t1) + " msec");

		}
		catch (Exception e)
		{
			// Rethrown unchanged. run()'s catch logs it and re-checks the broker.
			throw e;
		}
	}

	// Returns true if OK and false if not ok.
	private boolean processUnsentResults()
	{
		boolean bResult = false; // Default to failed state
		try
		{
			// One more thing - Process any results that failed to send during reconnect.
			if ((_PersistentResult != null) && (_PersistentJob != null))
			{
				LOG.info("ProcessUnsentResults _ProcessingJobs or _PersistentResult is not null");
				this._brokerManager.SubmitStatus(this._PersistentResult);
				LOG.info("_brokerManager.SubmitStatus, " + this._PersistentResult);
				bResult = this._brokerManager.SubmitResults(this._PersistentJob);
				LOG.info("_brokerManager.SubmitResults, " + this._PersistentJob + ",r=" + bResult);

				int jobIndex = 0;
				JOB job = null;
				for (jobIndex = _ProcessingJobs.size() - 1; jobIndex >= 0; --jobIndex)
				{

					job = this._ProcessingJobs.elementAt(jobIndex);
					if ((this._PersistentJob.GetJobID()).equals(job.GetJobID()) == true)
					{
						LOG.severe(
								"ProcessUnsentResults Removing Job " + job.GetJobID().toString() + " out of " + _ProcessingJobs.size());
						// job found, then remove it from the queue
						removeJob(jobIndex);
						break;
					}
				}

				if (_ProcessingJobs.size() <= 0)
				{
					_jobInProgress = false;
				}

				// Success or not we don't need to store the result anymore.
				this._PersistentResult = null;
				this._PersistentJob = null;
			}
			else
			{
				// Nothing to do thats good
				bResult = true;
			}
		} // end try
		catch (Exception ex)
		{
			// we don't need to worry about this exception
		}
		// True when nothing was pending or the resend succeeded. False when SubmitResults failed
		// or an exception was swallowed.
		return bResult;
	} // end of processUnsentResults

	/**
	 * Log debug.
	 * 
	 * @param m_method  The name of the method the debug message is coming from.
	 * @param message  The message to log.
	 */
	private void logDebug(String m_method, String message)
	{
		if (_logger != null)
		{
			_logger.Log(message, 3, "pollManager", m_method);
		}
	}

	/**
	 * Log note.
	 * 
	 * @param m_method  The name of the method the note(message) is coming from.
	 * @param message  The note(message) to log.
	 */
	private void logNote(String m_method, String message)
	{
		if (_logger != null)
		{
			_logger.Log(message, 1, "pollManager", m_method);
		}
	}

	/**
	 * Handles a notification from the broker.
	 * 
	 * @param reason
	 *           the reason
	 */

	public void notify(int reason)
	{
		// This overloads Object.notify() rather than overriding it, so it never wakes threads
		// waiting on this monitor. It only sets flags. The actual work happens on the next poll
		// tick in run(), which holds the same lock, so a notification waits for any tick in
		// progress.
		System.out.println("pollManager::notify");

		synchronized (this)
		{

			StringBuffer eventDetails = new StringBuffer("Received Notification : ");

			switch (reason)
			{

				case 1:
				{
					eventDetails.append(" :NewJob");
					this._JoblistDirty = true;
					break;
				}
				case 2:
				{
					eventDetails.append(" :Job Cancelled");
					this._messagesWaiting = true;
					break;
				}
				case 3:
				{
					eventDetails.append(" :Job Restarted/Requeed");
					this._JoblistDirty = true;
					break;
				}

				default:
					eventDetails.append("Default Notify Reason");
					break;
			}
			logNote("Pollmanager notify ", eventDetails.toString());
		}

	}

	public void SetAllowMultipleInstances(boolean bOption)
	{
		return;
	}

	/**
	 * Extract host from the connected broker URL.
	 * 
	 */
	private String extractHost(String sURL)
	{

		String sHostName = "";
		String httpHeader = "http://";

		int nBegin = sURL.indexOf(httpHeader) + httpHeader.length();
		int nEnd = sURL.indexOf(":", nBegin);

		// With no colon after the host, the empty string is returned.
		if (nBegin > -1 && nEnd > -1 && nBegin < nEnd)
		{
			sHostName = sURL.substring(nBegin, nEnd);
		}

		return sHostName;

	}

	/**
	 * getEngineHostname connected URL.
	 * 
	 * @return host name of the engine to which we are connected.
	 */
	public String getEngineHostname()
	{

		String sEngineHostName = "";

		// Empty when not connected, because connection failures reset _connectedUrl to null.
		if (_connectedUrl != null)
			sEngineHostName = extractHost(_connectedUrl);

		LOG.log(Level.INFO, "Engine Host Name = " + sEngineHostName);

		return sEngineHostName;
	}

	/**
	 * A dummy class that does nothing...
	 * 
	 */
	class NullStatus implements IProviderStatus
	{

		public void SetConnected(boolean state)
		{
		}

		public void SetConnectState(int state)
		{

		}

		public void SetStatus(int code)
		{
		}

		public void SetStatus(int code, String msg)
		{

		}

		public void setConnectIntiated(boolean bFlag)
		{
			// do nothing
		}
	}

	/** Disconnection thread class. */
	class DisconnectTask extends TimerTask
	{
		public void run()
		{
			logNote("Disconnector", "Entering");
			System.out.println("before disconnect");
			disconnect(); // Disconnect the instance. Get the broker to give up the jobs.
			System.out.println("after disconnect");
			signal();
			logNote("Disconnector", "Leaving");
		}

		/** Signal disconnect completion. */
		public synchronized void signal()
		{
			this.notify();
		}

		/** wait for disconnect to be complete, or timeout. */
		public synchronized void awaitDisconnect()
		{
			try
			{
				// Waits at most 120000 ms, which is two minutes.
				wait(120000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}

	}

}
