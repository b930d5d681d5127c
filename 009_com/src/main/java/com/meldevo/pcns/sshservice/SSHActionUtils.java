package com.meldevo.pcns.sshservice;

import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHActionUtils
{
	private static final Logger logger                       = LogManager.getLogger( SSHActionUtils.class );

	private SSHActionManager sshActionManager;

	public SSHActionUtils( SSHActionManager sshActionManager )
	{
		this.sshActionManager = sshActionManager;
	}

	/**
	 * Run the startup SSH actions when hosts have been recovered and power
	 * is restored to them for the first time in this shutdown cycle.
	 * 
	 * @return true if startup SSH actions were run, false otherwise
	 */
	public boolean checkPerformStartupSSHActions( List<String> recoveredHosts )
	{
		logger.debug( "checkPerformStartupSSHActions() - start, recoveredHosts: {}", recoveredHosts );
		boolean result = false;
		
		// Guard against an empty host list; a null list would throw here.
		if(recoveredHosts.isEmpty())
		{
			//--------------------------------------------------------
			//  If there are no recovered hosts we cannot proceed.
			//--------------------------------------------------------
			return false;
		}
		
		//--------------------------------------------------------
		//  retrieve a list of the hosts that have been unlocked by restoring power to them.
		//--------------------------------------------------------
		LinkedHashSet<String> unlockedHosts = VirtualisationStatusStore.getInstance()
				.getHostSetFromVirtualizationFileStore( false );
		logger.debug( "checkPerformStartupSSHActions() - unlockedHosts: {}", unlockedHosts );
		
		// In the non-advanced case, an empty unlocked-host store is taken to mean this is the
		// first restore in the current shutdown cycle.
		if ( AdvancedSetupHelper.isAdvancedShutdownMode() == false )
		{
			//--------------------------------------------------------
			// Non advanced shutdown mode
			//--------------------------------------------------------
			if(unlockedHosts.isEmpty())
			{
				// This is the first time power has been restored to the servers in this shutdown cycle,
				// so execute the SSH Actions.
				logger.debug( "checkPerformStartupSSHActions() - running SSH Actions" );
				// This builds a new helper around the same manager, which behaves the same as
				// calling the method on this instance.
				new SSHActionUtils(sshActionManager).performStartupSSHActions( null );
				result = true;
			}
			else
			{
				// Power has already been restored to servers in this shutdown cycle, so don't execute SSH Actions..
				logger.debug( "checkPerformStartupSSHActions() - not running SSH Actions" );
				result = false;
			}
		}
		else
		{
			//--------------------------------------------------------
			// Advanced shutdown mode
			//--------------------------------------------------------
			Set<Integer> groupsSet = AdvancedSetupHelper.getGroupsOutOfMaintenanceMode(unlockedHosts, recoveredHosts);
			
			if ( (groupsSet != null) && (groupsSet.size() > 0) )
			{
				// Execute advanced SSH Actions for the groups that have been
				// recovered for the first time
				logger.debug( "checkPerformStartupSSHActions() - running SSH Actions on groups: {}",
						groupsSet );
				new SSHActionUtils(sshActionManager).performStartupSSHActions(groupsSet);
				result = true;
			}
			else
			{
				// Power has already been restored to servers in this shutdown cycle,
				// so don't execute SSH Actions..
				logger.debug( "checkPerformStartupSSHActions() - not running SSH Actions" );
				result = false;
			}
		}
		
		logger.debug( "checkPerformStartupSSHActions() - end" );
		return result;
	}

	/**
	 * Run the startup SSH actions
	 * Make sure to clear any variables associated with SSHActions at shutdown stages BEFORE and AFTER
	 * @param groupsSet null if non-advanced shutdown or set of groups to execute for.
	 */
	private void performStartupSSHActions(Set<Integer> groupsSet)
	{
		logger.debug("performStartupSSHActions() - start, groupSet: {}", groupsSet);

		//-----------------------------------------------------------
		// clear any BEFORE/AFTER state for advanced and non advanced shutdown
		// so we can complete another power cycle.
		//-----------------------------------------------------------
		sshActionManager.clearActionLocks( SSHActionTrigger.BEFORE_HOST_SHUTDOWN );
		sshActionManager.clearActionLocks( SSHActionTrigger.AFTER_HOST_SHUTDOWN );

		if (groupsSet == null)
		{
			// null here means execute the base setup SSH scripts
			sshActionManager.runSSHActions( null, SSHActionTrigger.ON_STARTUP );
		}
		else
		{
			// Groups run one after another; each call blocks until that group's actions are
			// released.
			for ( Integer idx : groupsSet )
			{
				sshActionManager.runSSHActions( idx, SSHActionTrigger.ON_STARTUP );
			}
		}
		
		logger.debug("performStartupSSHActions() - end");
	}
}
