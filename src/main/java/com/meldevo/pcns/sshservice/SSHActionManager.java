package com.meldevo.pcns.sshservice;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.shutdowner.formatters.RunSSHActionFormatter;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SSH Action Manager monitors a collection of SSHActions.  
 * For each stage when an SSH action should be run, it queries the configurator 
 * for any enabled tasks, queues them and waits for their completion.  
 */
public class SSHActionManager implements Runnable {
	
	/** Unifying lock */
	private final Object lock = new Object[0];
	
	/** Maximum runtime beyond the configured duration a task can execute for */
	public static final int RUNTIME_GRACE = 10;
	
	/** Logger */
	private static final Logger logger = LogManager.getLogger(SSHActionManager.class);
	
	
	/**
	 * Reads the SSH action settings from configuration.
	 */
	private SSHActionConfigurator sshActionHelper;
	
	/** Actions already run */
	private Map<SSHActionTrigger, Set<String>> actionsAlreadyRun;

	/** Queue for SSH Actions that are ready to run */
	private BlockingQueue<SSHActionSupplier> runQueue;
	
	private SshService sessionFactory;
	
	private ServiceManager services;
	
	private OperatingSystemEventLogger osLogger;

	
	/** Flag indicating whether the SSH Action manager is enabled or not */
	private boolean enabled = true;
	
	/**
	 * Creates a SSHActionManager
	 * @param permanentStorage storage (not used)
	 * @param services provides the configuration, helpers and SSH service
	 */
	public SSHActionManager(IPermanentStorage permanentStorage, @NonNull ServiceManager services) {
		logger.debug("SSHActionManager() - start");
		this.services = services;
		osLogger = services.getOperatingSystemEventLogger();

		actionsAlreadyRun = new HashMap<>();
		for(SSHActionTrigger stage : SSHActionTrigger.values()){
			actionsAlreadyRun.put(stage, new HashSet<>());
		}
		
		runQueue = new LinkedBlockingQueue<>();
		
		sshActionHelper = new SSHActionConfigurator(
				services.getConfigurationManager(), services.getAuthHelper(), services.getAdvancedSetupHelper());
		
		sessionFactory = services.getSshService();
			
		logger.debug("SSHActionManager() - end");	
	}	
	
	
	/**
	 * Instantiates, queues and waits for all matched SSHActions to be completed.
	 *
	 * @param requestedGroup the group to execute
	 * @param phase the shutdown phase
	 */
	public void runSSHActions(Integer requestedGroup, SSHActionTrigger phase) {
		try {
			logger.debug("runSSHActions() - running SSH actions for group: {} at stage: {}", requestedGroup, phase.getIniSetting());
			List<SSHSettings> tasks = getSSHActionsForExecution(requestedGroup, phase);
			logger.debug("runSSHActions() - {} ssh actions found", tasks.size());
		
			// One count per queued task; run() must release every supplier exactly once or await
			// below never returns. With zero tasks the latch starts open.
			CountDownLatch simpleCountDownLatch = new CountDownLatch(tasks.size());
			for (SSHSettings task : tasks) {
				logger.info("runSSHActions() - queueing: {} for group: {} at stage: {}", task.getName(), 
						requestedGroup, phase.getIniSetting());
				// Each action gets a fresh session, since the supplier starts and closes its own
				// connection.
				runQueue.put(
					new SSHActionSupplier(task, simpleCountDownLatch, sessionFactory.getSshSession())
				);
			}

			logger.debug("runSSHActions() - waiting for all SSH actions tasks to be completed");
			// Waits without a limit; progress depends on the run() thread being enabled and
			// draining the queue.
			simpleCountDownLatch.await();// TODO Need to time this out, perhaps with max runtime for the client ?
			logger.info("runSSHActions() - all actions for group: {} at stage: {} are complete", requestedGroup, phase.getIniSetting());
		} catch (InterruptedException e) {
			logger.warn("runSSHActions() - InterruptedException: ", e);
		} catch (IllegalArgumentException e) {
			logger.warn("runSSHActions() - IllegalArgumentException: ", e);
		} catch (Exception e) {
			logger.error("runSSHActions() - Exception: ", e);
		}
	}
	
	/**
	 * Builds the fresh list of SSH Action settings to be run (at the given trigger)
	 * and matches them up against the groups in the advanced configuration settings.
	 *
	 * @param group the group to match on.  When null, skip group matching.
	 * @param phase the trigger on which the task must run
	 * @return the enabled SSHAction settings matching the trigger (and group)
	 */
	public List<SSHSettings> getSSHActionsForExecution(Integer group, SSHActionTrigger phase) {
		logger.debug("getSSHActionsForExecution() - start");
		
		List<SSHSettings> candidateActions =
				sshActionHelper.readAll(true);
		List<SSHSettings> executionList = new ArrayList<>();

		if (group != null) {
			logger.debug("getSSHActionsForExecution() - getting SSH settings for advanced configuration");
			Map<String, Boolean> advancedSupportSettings = 
					services.getAdvancedSetupHelper().readUPSSetupFromConfig(group).getSSHSettings();
			
			for (SSHSettings candidateAction : candidateActions) {
				boolean candidateIsEnabled = candidateAction.isEnabled();

				boolean stageMatched = candidateAction.getTrigger() == phase;

				// Comparing to Boolean.TRUE treats a section missing from the advanced settings
				// (null) as not selected.
				boolean advancedSetup = 
						advancedSupportSettings.get(candidateAction.getSection()) == Boolean.TRUE;

				if (candidateIsEnabled && stageMatched && advancedSetup)
					executionList.add(candidateAction);
			}
		} else {
			logger.debug("getSSHActionsForExecution() - getting SSH settings for non-advanced configuration");
			for (SSHSettings candidateAction : candidateActions) {
				boolean candidateIsEnabled = candidateAction.isEnabled();
				boolean stageMatched = candidateAction.getTrigger() == phase;

				if (candidateIsEnabled && stageMatched)
					executionList.add(candidateAction);
			}
		}

		logger.debug("getSSHActionsForExecution() - end, list contains: {} items", executionList.size());
		return executionList;
	}

	
	/**
	 * Sends operator friendly messages about the SSH Action Execution Events.
	 * 
	 * @param sshActionName The name of the SSH action
	 * @param propertyKey i18n property file value to format
	 */
	private void sendSSHActionEvent(String sshActionName, String propertyKey) {
		try {
			Object[] params = new Object[] {
				StringEscapeUtils.escapeHtml4(sshActionName)
			};
			RunSSHActionFormatter formatter = new RunSSHActionFormatter(
					"com.meldevo.m11.components.shutdowner.i18n.ShutdownFormatters",
					propertyKey, params);

			services.getApplicationErrorHandler().put(formatter.format(null));
		} catch (FormatterException | UnsupportedLocaleException e) {
			logger.error(e);
		}
	}
	
	
	/**
	 * Clears the bookkeeping flags indicating which stages have already run
	 * for the given trigger.
	 * @param trigger for the actions that should be rerun
	 */
	public synchronized void clearActionLocks(SSHActionTrigger trigger){
		logger.debug("clearActionLocks() - start, trigger {}", trigger);
		// Allows actions for this trigger to run again; otherwise a section that ran once is
		// skipped for good.
		actionsAlreadyRun.get(trigger).clear();
	}
	
	/**
	 * Marks an action as having been run
	 * @param trigger the SSH Action's trigger
	 * @param section the SSH action's unique identifier
	 */
	private synchronized void flagAsRun(SSHActionTrigger trigger, String section){
		logger.debug("flagAsRun() - start, stage: {}, section: {}", trigger, section);		
		actionsAlreadyRun.get(trigger).add(section);
	}

		
	/**
	 * Checks if an action has already run
	 * @param trigger the SSH Action's trigger
	 * @param section the SSH action's unique identifier
	 * @return true if the action has already run, false otherwise
	 */
	private synchronized boolean hasAlreadyRun(SSHActionTrigger trigger, String section){
		logger.debug("hasAlreadyRun() - start, stage: {}, section: {}", trigger, section);
		return actionsAlreadyRun.get(trigger).contains(section);
	}
	
		
	/**
	 * Processes queued SSH Actions while enabled.
	 * 
	 * For each queued SSHAction {
	 * 		Skip it if it has already run for its trigger
	 * 		Execute it asynchronously, waiting at most its runtime plus RUNTIME_GRACE
	 * 		Report the result and release its latch
 	 * }
	 */
	@Override
	public void run() {
		logger.debug("run() - start");
		while (isEnabled()) {
			try {
				SSHActionSupplier supplier = null;
				try {
					// An interrupt leaves supplier null and the loop retries, so only
					// setEnabled(false) stops the thread, and only after the next take returns.
					supplier = runQueue.take();
				} catch (InterruptedException e) {
					// Intentionally ignore InterruptedException.
				}
				if (supplier != null) {
					SSHSettings action = supplier.getAction();
					if (hasAlreadyRun(action.getTrigger(), action.getSection())) {
						logger.info("run() - skipping {} as it has already run", action.getName());
						sendSSHActionEvent(action.getName(), "RunSSHAction_AlreadyRun");
						supplier.releaseLatch(LatchRelease.SKIPPED);
						continue;
					}
					logger.info("run() - starting execution of {}", action.getName());
					// Flagged before execution so a duplicate queued while this one runs is
					// skipped, even if this run fails or times out.
					flagAsRun(action.getTrigger(), action.getSection());
					sendSSHActionEvent(action.getName(), "RunSSHAction_Starting");
					LatchRelease result = LatchRelease.COMPLETE;
					try {
						logger.debug("run() - Async execution of task: {}. Expected runtime: {}",
							action.getName(), action.getRuntime());
						CompletableFuture<LatchRelease> future = 
							CompletableFuture.supplyAsync(supplier);
						// Allows RUNTIME_GRACE seconds past the action's runtime, e.g. runtime 60
						// waits at most 70 s. The supplier keeps running in the common pool after
						// a timeout.
						result = future.get(RUNTIME_GRACE + action.getRuntime(), TimeUnit.SECONDS);
					} catch (InterruptedException | ExecutionException e) {
						logger.warn("run() - execution failure for {}", action.getName());
						// A failed future is reported as COMPLETE, not ERROR; ERROR only comes
						// from the supplier's own result.
						result = LatchRelease.COMPLETE;
					} catch (TimeoutException e) {
						logger.debug("run() - execution timeout for {}", action.getName());
						result = LatchRelease.TIMEOUT;
					}
					switch (result) {
					case ERROR:
						logger.warn("run() - execution failure for {}", action.getName());
						osLogger.warn("OsLogger.SSHAction.Error", "108", action.getName());
						sendSSHActionEvent(action.getName(), "RunSSHAction_Done");
						break;
					case COMPLETE:
						logger.info("run() - execution complete for {}", action.getName());
						sendSSHActionEvent(action.getName(), "RunSSHAction_Done");
						break;
					case TIMEOUT:
						logger.info("run() - execution duration exceeded for {}", action.getName());
						osLogger.warn("OsLogger.SSHAction.Timeout", "109", action.getName());
						sendSSHActionEvent(action.getName(), "RunSSHAction_DurationTimeout");
						break;
					default:
						logger.warn("Unhandled SSH action result.");
						break;
					}
					// Released on every path, including TIMEOUT, so runSSHActions can finish.
					supplier.releaseLatch(result);
				}
			} catch (Exception e) {
				// Catching everything keeps the worker loop alive; the latch is not released if
				// the exception came before releaseLatch.
				logger.warn(e);
			}
		}
	}

	public void setEnabled(boolean enabled) {
		synchronized (lock) {
			this.enabled = enabled;
		}
	}

	public boolean isEnabled() {
		synchronized (lock) {
			return enabled;
		}
	}

}
