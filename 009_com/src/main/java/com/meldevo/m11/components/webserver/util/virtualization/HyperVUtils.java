package com.meldevo.m11.components.WebServer.util.virtualization;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.Shutdowner.Formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.WebServer.model.Host;
import com.meldevo.pcns.configservice.ConfigurationService;
import com.meldevo.pcns.threadpool.ThreadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Runs the SCVMM / Hyper-V PowerShell scripts and interprets their results.
 */

public class HyperVUtils {

    // The PowerShell command
    private static final String POWERSHELL_CMD = "powershell.exe";

	// VMM command to get a list of hosts in the Host and Cluster groups.
	private static final String vmGetHostsScript = ".\\psScripts\\scvmm_gethosts.ps1";
	
	// VMM command to get a list of hosts in the cluster.
	private static final String vmGetMigrationTargets = ".\\psScripts\\LiveMigrateTargets.ps1";

	// VMM command for setting a Host in maintenance mode
	private static final String vmMaintenanceScript = ".\\psScripts\\scvmm_maintenance.ps1";

	// VMM command for stopping a Host
	private static final String vmStopHostScript = ".\\psScripts\\scvmm_stopHost.ps1";
	
	// VMM command handles checking a VMM server.
	private static final String vmCheckServerScript = ".\\psScripts\\scvmm_checkserver.ps1";

	// These MUST match in all other scripts that return errors!!!
	public static final int ERROR_SCRIPT_TIMEOUT = 100;
	public static final int ERROR_SUCCESS = 101;
	public static final int ERROR_MIGRATION_FAILED = 102;
	private static final int ERROR_SHUTDOWN_FAILED = 103;
	private static final int ERROR_STARTUP_FAILED = 104;
	private static final int ERROR_NO_VM_TO_SHUTDOWN = 105;
	private static final int ERROR_NO_VM_TO_START = 106;
	private static final int ERROR_HEALTHY_HOST = 107;
	public static final int ERROR_CLUSTER_SERVICE_NOT_AVAILABLE = 108;
	public static final int ERROR_CLUSTER_SERVICE_ALREADY_UP = 109;     //Signifies the Cluster service is Running
	public static final int ERROR_VMM_SERVICE_UNAVAILABLE = 1602;
	public static final int ERROR_SERVER_INACCESSIBLE = 1603;
	public static final int ERROR_VMM_ACCESS_ISSUE = 1604;
	public static final int ERROR_INSUFFICIENT_PRIVILEGES = 1605;	
	//No error code listed for 1606
	public static final int ERROR_PERMISSION_DENIED = 20414;
	

	private static final int ERROR_MAINTENANCE_FAILED = 110;
	private static final int ERROR_HOST_ALREADY_IN_MAINTENANCE_MODE = 111;
	private static final int ERROR_HOST_NOT_IN_MAINTENANCE_MODE = 112;
	private static final int ERROR_SERVER_NOT_AVAILABLE = 113;
	private static final int ERROR_HOST_NOT_IN_VALID_STATE = 114;

	public static final int ERROR_VM_MIGRATION_NOTARGETS = 115;
	public static final int ERROR_MIGRATION_SOME_FAILED = 116;
	public static final int ERROR_MIGRATION_NO_VMS = 117;


	/**
	 * Passing this as the timeout means wait for the script with no limit.
	 */
	public static final int DEFAULT_TIMEOUT = -1;
	public static final int START_MAINTENANCE_MODE = 1;
	public static final int STOP_MAINTENANCE_MODE = 0;

	private static Logger logger = LogManager.getLogger(HyperVUtils.class);

	
//Start maintenance mode scvmm_maintenance.ps1 server-ip server-name 1 (Start) timeout
//Stop maintenance mode scvmm_maintenance.ps1 server-ip server-name 0 (Stop) 0
	public static boolean hostStartMaintenanceMode(String vmmServer, String vmHost, int timeout)	{
		logger.debug("hostStartMaintenanceMode: " + vmHost);
		boolean result = false;

		// First lock the host so it's not considered a migration target.
		VirtualisationStatusStore.getInstance().lockHostForShutdown(vmHost);

		// Call for maintenence mode.
		int status = executeScript(vmMaintenanceScript, vmmServer + " " + vmHost + " " + START_MAINTENANCE_MODE + " " + timeout, timeout);

		if (status == ERROR_SUCCESS)	{
			//Log Event Maintenance Mode Started
			try
			{
				String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(89),vmHost).format(null);
				ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
			} 
			catch (FormatterException | UnsupportedLocaleException e)
			{
				logger.error("Hyperv_HostStartedMaintenanceMode_Event: Unable to log event");				
			}
			logger.debug("Started Maintenace Mode on host: " + vmHost);
			result = true;
		} else if (status == ERROR_HOST_ALREADY_IN_MAINTENANCE_MODE)	{
			//Log Event Host Already in Maintenance Mode
			try
			{
				String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(91),vmHost).format(null);
				ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
			} 
			catch (FormatterException | UnsupportedLocaleException e)
			{
				logger.error("Hyperv_HostAlreadyInMaintenanceMode_Event: Unable to log event");				
			}
			logger.debug("Host already in maintenance mode: " + vmHost);
			// Already being in maintenance mode counts as success, as the caller only needs the
			// host to end up in that state.
			result = true;
		} else if (status == ERROR_MAINTENANCE_FAILED ||
		           status == ERROR_SCRIPT_TIMEOUT)	{
			//Log Event Unable to Start maintenance Mode
			try
			{
				String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(93),vmHost).format(null);
				ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
			} 
			catch (FormatterException | UnsupportedLocaleException e)
			{
				logger.error("Hyperv_FailHostStartMaintenanceMode_Event: Unable to log event");				
			}
			logger.error("Start Maintenance Mode failed for host: " + vmHost);
		} else if (status == ERROR_HOST_NOT_IN_VALID_STATE)	{
			//Log Event Unable to Start maintenance Mode
			try
			{
				String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(93),vmHost).format(null);
				ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
			} 
			catch (FormatterException | UnsupportedLocaleException e)
			{
				logger.error("Hyperv_FailHostStartMaintenanceMode_Event: Unable to log event");				
			}
			logger.error("Start Maintenance Mode failed, host not in valid State: " + vmHost);
		} else if (status == ERROR_SERVER_NOT_AVAILABLE)	{
			logger.error("Start Maintenance Mode failed, server not available for host: " + vmHost);
		} else	{
			logger.error("Start Maintenance Mode failed, Unexpected result: " + status + " for host:" + vmHost);
		}

		return result;
	}


	/**
	 * Waits without limit for the script. Being already out of maintenance mode counts as success.
	 */
	public static boolean hostStopMaintenanceMode(String vmmServer, String vmHost)	{
		logger.debug("hostStopMaintenanceMode: " + vmHost);
		boolean result = false;

		// Call for maintenance mode.
		int status = executeScript(vmMaintenanceScript, vmmServer + " " + vmHost + " " + STOP_MAINTENANCE_MODE + " 0" , -1);

		if (status == ERROR_SUCCESS)	{
			//Log Event Stopped Maintenance Mode
			try
			{
				String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(90),vmHost).format(null);
				ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
			} 
			catch (UnsupportedLocaleException | FormatterException e)
			{
				logger.error("Hyperv_HostStoppedMaintenanceMode_Event: Unable to log event");
			}
			logger.debug("Stopped Maintenance Mode on host: " + vmHost);
			result = true;
		} else if (status == ERROR_HOST_NOT_IN_MAINTENANCE_MODE)	{
			//Log Event Host Not in Maintenance Mode
			try
			{
				String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(92),vmHost).format(null);
				ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
			} 
			catch (FormatterException | UnsupportedLocaleException e)
			{
				logger.error("HostNotInMaintenanceMode_Event: Unable to log event");
			}
			logger.debug("Host not in maintenance mode: " + vmHost);
			result = true;
		} else if (status == ERROR_MAINTENANCE_FAILED)	{
			logger.error("Stop Maintenance Mode failed for host: " + vmHost);
		} else if (status == ERROR_HOST_NOT_IN_VALID_STATE)	{
			logger.error("Stop Maintenance Mode failed, host not in valid state: " + vmHost);
		} else if (status == ERROR_SERVER_NOT_AVAILABLE)	{
			logger.error("Stop Maintenance Mode failed, server not available for host: " + vmHost);
		}

		return result;
	}


	/**
	 * Returns at once; the script runs on the thread pool and its outcome is only logged and
	 * raised as an event, never reported to the caller.
	 */
	public static void stopHost(final String VMMServer, final String VMHost){
		logger.debug("stopHost: " + VMHost);
		ThreadService.execute( new Runnable(){
			@Override
			public void run(){
				try{
					int status = executeScript(vmStopHostScript, VMMServer + " " + VMHost , -1);
					logger.debug("Script Result:"+status);					
					if (status == ERROR_SUCCESS)	{
						logger.debug("Host Stopped: " + VMHost);
						try
						{
							String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(95),VMHost).format(null);
							ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
						} 
						catch (FormatterException | UnsupportedLocaleException e)
						{
							logger.error("Hyperv_HostStopSUCCESS: Unable to log event");				
						}
					}
					else {
						logger.warn("Host didnt stop: " + VMHost + " Error:" + status );
						try
						{
							String hostServiceEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(96),VMHost).format(null);
							ConfigurationService.getInstance().getApplicationErrorHandler().put(hostServiceEvent);
						} 
						catch (FormatterException | UnsupportedLocaleException e)
						{
							logger.error("Hyperv_HostStopFAIL: Unable to log event");				
						}

					}
				}catch (Exception e){
					logger.warn("Error running script",e);
				}
			}
		});
	}

	/*
	  * Checks whether the given VMM server can be used.
	  * Code Description 1602 = Server is accessible, VMM service is unavailable.
	  * Code Description 1603 = Server is not accessible
	  * Returns 1 = Server is available.
	  * Returns 0 = Server is not available.
	  * Returns -1 = Server cannot be accessed because of access or permission problems.
	  */
	public static Integer isServerAvailable(String serverName)	{
		Integer availability = 0;
		logger.debug("isServerAvailable: " + serverName);

		// Auto-unboxing into the switch needs a non-null value; executeScript returns a primitive
		// int, so it is never null.
		Integer result = executeScript(vmCheckServerScript, serverName, DEFAULT_TIMEOUT);

		switch (result)	{
		case ERROR_SUCCESS:
			logger.debug("Server is available.");
			availability = 1;
			break;
		case ERROR_SERVER_NOT_AVAILABLE:  //Server is not available.
			logger.debug("Server is not available.");
			availability = 0;
			break;
		case ERROR_VMM_SERVICE_UNAVAILABLE:  //Server is accessible, VMM service is unavailable
			logger.debug("Server is accessible, VMM service is unavailable.");
			availability = 0;
			break;
		case ERROR_SERVER_INACCESSIBLE:
			logger.debug("Server is not accessible.");
			availability = 0;
			break;
		case ERROR_VMM_ACCESS_ISSUE: 
			logger.debug("You cannot access the Virtual Machine Manager localhost.");
			availability = -1;
			break;
		case ERROR_INSUFFICIENT_PRIVILEGES:
			logger.debug("You cannot contact the VMM server. The credentials provided have insufficient privileges.");
			availability = -1;
			break;
        case ERROR_PERMISSION_DENIED: 
            logger.debug("Server is accessible, permissions problem running VMM commands.");
            availability = -1;
            break;
		default:
			logger.debug("Error ID [" + result.toString() + "], defaulting to 'Server is not available'.");
			availability = 0;
			break;
		}

		return availability;
	}


	/**
	 * Runs a script file through PowerShell and returns the first stdout line as a numeric code.
	 * Returns 0 for a null name, a missing file or any exception, 1 when the line is empty or not
	 * a number, and ERROR_SCRIPT_TIMEOUT when nothing is readable after the wait.
	 */
	public static int executeScript(String file, String args, int timeout)	{
		logger.debug("executeScript:" + file + " " + args);

		int result = ERROR_SUCCESS;

		//first test to see that it is a valid script name
		if (file == null)	{
			// The reassignment has no effect as the method returns at once.
			logger.debug("script name is null");
			file = "";
			return 0;
		}
		//second - make sure the file exists
		File scriptFile = new File(file);
		if (!scriptFile.exists())	{
			logger.debug("Script file doesn't exist - cancelling the operation");
			return 0;
		}

		Process pr = null;
		BufferedReader stdout = null;

		try	{

			//PowerShell command line, each argument passed on its own
			List<String> command = new ArrayList<String>();
			command.add(POWERSHELL_CMD);
			command.add("-ExecutionPolicy");
			command.add("RemoteSigned");
			command.add("-noprofile");
			command.add("-noninteractive");
			command.add("-File");
			command.add(file);

			if (args != null)	{
				// Arguments are split on whitespace, so a host or server name holding a space
				// would become two arguments; empty pieces from leading or repeated spaces are
				// dropped.
				for (String arg : args.trim().split("\\s+"))	{
					if (!arg.isEmpty())	{
						command.add(arg);
					}
				}
			}

			ProcessBuilder pb = new ProcessBuilder(command);
			pr = pb.start();
			stdout = new BufferedReader(new InputStreamReader(pr.getInputStream()));

			// Close the output stream
			pr.getOutputStream().close();

			synchronized (pb)	{
				// DEFAULT_TIMEOUT (-1) means wait for the script to exit with no upper bound; any
				// other value is taken as seconds.
				if (timeout == -1)	{
					logger.trace("waitFor");
					pr.waitFor(); //blocks until the script exits
				} else		{
					// nothing notifies pb, so this waits for the full timeout plus one second
					timeout++;
					logger.trace("wait:" + timeout);
					// Nothing ever notifies pb, so this wait always runs the full (timeout + 1)
					// seconds even if the script exits early; a timeout of 30 waits 31 seconds.
					// The process is not waited on here, so a script still running just gives no
					// output yet.
					pb.wait(timeout * 1000);
				}
			}

			// Stays ERROR_SCRIPT_TIMEOUT unless a line is ready right now; ready() does not block,
			// so a script that is slow to print is treated as timed out.
			String input = Integer.toString(ERROR_SCRIPT_TIMEOUT);
			//if there is something to read on the stream than the script responded.
			if (stdout.ready())	{
				//NO while loop ... we just want the first line
				input = stdout.readLine();
			} else	{
				logger.debug("No output available from script.  Probably a timeout");
			}

			logger.debug("result:" + input);

			result = processOutput(input, file);

		}	catch (Exception e)	{
			logger.error("Failed to execute script : " + file, e);
			result = 0;
		} finally	{
			if (pr != null)	{
				// Runs on every path, so a script still running after the wait is killed here
				// rather than left behind.
				pr.destroy();
			}
			if (stdout != null)	{
				try	{
					stdout.close();
				} catch (IOException e)	{
					logger.error("Error closing stream : ", e);
				}
			}
		}

		return result;
	}


	private static int processOutput(String output, String file)	{
		logger.debug("processOutput:" + output + " for script:" + file);

		// returned unchanged when the output holds no parsable code
		int result = 1;

		if (output != null && !output.trim().equals(""))	{
			try			{
				result = Integer.parseInt(output);
			}	catch (NumberFormatException e)			{
				logger.error("Cannot process the error code ", e);
				return result;
			}

			// Only logs; every parsed code, listed here or not, is returned unchanged.
			// ERROR_HEALTHY_HOST also raises an event.
			switch (result)			{
			case ERROR_SUCCESS:
				logger.debug("Script " + file + " executed properly");
				break;
			case ERROR_MIGRATION_FAILED:
				logger.debug("Vm Migration task failed");
				break;
			case ERROR_SHUTDOWN_FAILED:
				logger.debug("Vm Shutdown task failed");
				break;
			case ERROR_STARTUP_FAILED:
				logger.debug("Vm Startup task failed");
				break;
			case ERROR_SERVER_NOT_AVAILABLE:
				logger.debug("Server is not available");
				break;
			case ERROR_MAINTENANCE_FAILED:
				logger.debug("Host maintenance task failed");
				break;
			case ERROR_CLUSTER_SERVICE_NOT_AVAILABLE:
				logger.debug("Cluster service not availble on the host");
				break;
			case ERROR_CLUSTER_SERVICE_ALREADY_UP:
				logger.debug("Host is already in up state");
				break;
			case ERROR_NO_VM_TO_START:
				logger.debug("There are no VMs to start");
				break;
			case ERROR_NO_VM_TO_SHUTDOWN:
				logger.debug("There are no VMs to shutdown");
				break;
			case ERROR_HEALTHY_HOST:
				logger.debug("There are healthy hosts in the cluster skipping VM Shutdown");

				logger.debug("Fail over clustering will move the VMs to healthy host ");
				// log the FO type event
				try
				{
					String failoverEvent = new VirtualizationFeaturesFormatter(Integer.valueOf(82)).format(null);
					ConfigurationService.getInstance().getApplicationErrorHandler().put(failoverEvent);					
				} 
				catch (Exception e)
				{
					logger.error("Cannot log event ", e);
				}
				break;
			}
		}	else	{
			logger.debug("Cannot process the error code.  No Code Returned ");			
		}
		return result;
	}

	/**
	 * Returns the full stdout as text, or null if the file is missing, the run fails or the script
	 * wrote anything to stderr.
	 */
	public static String executePSScript(String scriptLocation, String arguments)	{
		logger.debug("executePSScript:" + scriptLocation);
		String result = null;
		File scriptFile = new File(scriptLocation);
		if (!scriptFile.exists())	{
			logger.debug("Script file doesn't exist: " + scriptLocation);
			return result;
		}

		// The whole command line is built as one string and split by Runtime.exec on whitespace;
		// quoting the path keeps spaces in it together.
		String cmd = POWERSHELL_CMD + " -ExecutionPolicy RemoteSigned -noprofile -noninteractive -file \"" + scriptLocation + "\"";

		if (arguments != null && arguments.length() > 0)	{
			cmd = cmd + " " + arguments;
		}

		return executeScript(cmd);

	}


	/**
	 * Reads stderr on its own thread while stdout is read, so neither pipe can fill and block the
	 * script. Any stderr text makes the result null even if stdout held data.
	 */
	private static String executeScript(String command)	{
		logger.debug("ExecuteScript:" + command);
		String result = null;
		StringBuffer output = new StringBuffer();
		StringBuffer outputError = new StringBuffer();

		try	{
			Process p = Runtime.getRuntime().exec(command);

			// Close the output stream
			p.getOutputStream().close();

			InputStream errStr = p.getErrorStream();
			InputStreamReader errStrRdr = new InputStreamReader(errStr);
			BufferedReader ebrdr = new BufferedReader(errStrRdr);

			Thread errReader = new Thread(() -> {
				try	{
					String eline;

					while ((eline = ebrdr.readLine()) != null)	{
						outputError.append(eline + "\n");
					}
				}	catch (IOException e)	{
					logger.debug("IOException reading stderr in executeScript: " + e.getMessage());
				}
			});
			errReader.start();

			InputStream inStr = p.getInputStream();
			InputStreamReader inStrRdr = new InputStreamReader(inStr);
			BufferedReader brdr = new BufferedReader(inStrRdr);

			String line;

			while ((line = brdr.readLine()) != null)	{
				output.append(line + "\n");
			}
			errReader.join();

			if (outputError.length() > 0)	{
				logger.debug("Error while executing [" + command + "] : " + outputError.toString());
				result = null;
			}	else	{
				result = output.toString();
			}

		}	catch (IOException e1)	{
			logger.debug("IOException in executeScript: " + e1.getMessage());
		}	catch (InterruptedException e1)	{
			Thread.currentThread().interrupt();
			logger.debug("Interrupted in executeScript: " + e1.getMessage());
		}
		return result;
	}

	/*
	 * Return a list of all Hosts in VMM
	 
	 ".\\psScripts\\scvmm_gethosts.ps1"
	 */
	public static List<Host> getHostsManaged()	{
		logger.debug("getHostsManaged");
		// Managed mode passes the server IP to the script; the unmanaged variant takes no
		// arguments.
		String result = executePSScript(vmGetHostsScript, VirtualizationUtils.getServerIP());
		return parseVMMHosts(result);
	}


	/*
	 * Return a list of all Hosts in VMM both in the cluster and currently unmanaged.
	 
	 ".\\psScripts\\LiveMigrateTargets.ps1"
	 */
	public static List<Host> getHostsInClusterUnmanaged()	{
		logger.debug("getHostsInClusterUnmanaged");
		String result = executePSScript(vmGetMigrationTargets, null);

		return parseVMMHosts(result);
	}

	/*
	 * Parse host list from string to host objects. Generic method used
	 * internally by all get hosts methods.
	 */
	public static List<Host> parseVMMHosts(String result)	{
		List<Host> hosts = null;
		logger.debug("parsing:" + result);
		if (result != null)	{
			Integer errorCode = null;
			try	{
				errorCode = Integer.parseInt(result.trim());
				logger.error("Error Code returned from getHosts:" + errorCode);

			} catch (NumberFormatException e)	{
			}

			// A whole-string integer means the script reported an error code instead of JSON, so
			// parsing is skipped and null is returned.
			if (errorCode == null)
				try	{
					hosts = new ArrayList<Host>();
					JSONParser parser = new JSONParser();
					JSONArray hostsVMM = (JSONArray) parser.parse(result);
					if (hostsVMM != null && hostsVMM.size() > 0)	{

						for (int i = 0; i < hostsVMM.size(); i++)	{
							JSONObject vm = (JSONObject) hostsVMM.get(i);
							String clusterName = (String) vm.get("Name");
							if (clusterName != null)	{
								clusterName = clusterName.trim();
								// A blank name is stored as null so hosts not in a cluster share
								// one representation.
								if (clusterName.isEmpty())	{
									clusterName = null;
								}
							}
							List<String> lHosts = new ArrayList<String>();
							//Null covers a missing key.
							if (vm.get("Hosts") != null)	{
								JSONArray hostsArray = (JSONArray) vm.get("Hosts");
								JSONArray bmcArray = (JSONArray) vm.get("BMCEnabled");

								if (hostsArray != null && hostsArray.size() > 0)	{
									for (int j = 0; j < hostsArray.size(); j++)	{
										String hostName = (String) hostsArray.get(j);
										//Determine if BMC is enabled
										boolean isBMCEnabled = isBMCEnabledForHost(bmcArray, j);
										hosts.add(new Host(hostName, null, clusterName, isBMCEnabled));
									}
								}
							}
						}
					}
				} catch (ParseException e)	{
					logger.debug("Failed to parse result of getHostList [" + result + "]");
				}
		}
		return hosts;
	}


	
	/**
	 * A BMC array shorter than the host list, or a null entry, counts as not enabled; only a value
	 * whose text is "true" in any case counts as enabled.
	 */
	private static boolean isBMCEnabledForHost(JSONArray bmcArray, int position)	{
		boolean result = false;
		
		if (bmcArray != null && bmcArray.size() > position)	{
			Object enabled = bmcArray.get(position);
			if (enabled != null)	{
				result = Boolean.valueOf(enabled.toString());
			}
		}
		
		return result;
	}

	/*
	 * Get list of hosts.
	 *
	 * @return null if the script gave no output or returned an error code. List of hosts otherwise.
	 */
	public static List<Host> getHosts()	{
		logger.debug("getHosts");
		if (VirtualizationUtils.isManagedHost())	{
			return getHostsManaged();
		}	else	{
			return getHostsInClusterUnmanaged();
		}
	}
}
