/*
 * Runnable for a cleared group: it releases the SSH action locks held for the host and VM shutdown
 * triggers, then runs that group's startup SSH actions.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.sshservice.SSHActionManager;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the clearing actions for a group once the group clears.
 */
public class GroupClearedTask implements Runnable
{
	private static final Logger logger = LogManager.getLogger(GroupClearedTask.class);

    /**
     * Group whose startup actions run, passed straight to runSSHActions.
     */
    int groupId;

    @NonNull
    private ServiceManager services;
    
    @NonNull
    private SSHActionManager sshActionManager;

    /**
     * Both managers are required; a null for either raises a NullPointerException through Lombok's
     * check.
     */
    public GroupClearedTask(int id, @NonNull SSHActionManager sshActionManager, @NonNull ServiceManager sm)
    {
        this.services = sm;
        this.sshActionManager = sshActionManager;
        this.groupId = id;
    }

	@Override
	public void run()
	{
        logger.debug("Running Cleared Group Actions");

        // Release the shutdown action locks
        sshActionManager.clearActionLocks(SSHActionTrigger.BEFORE_HOST_SHUTDOWN);
        sshActionManager.clearActionLocks(SSHActionTrigger.AFTER_HOST_SHUTDOWN);
        // Locks for these three triggers are all released before the startup actions below run for
        // groupId.
        sshActionManager.clearActionLocks(SSHActionTrigger.BEFORE_VM_SHUTDOWN);
        
        // Run the startup actions for the cleared group
        sshActionManager.runSSHActions(groupId, SSHActionTrigger.ON_STARTUP);

        logger.debug("Running Cleared Group Actions DONE");
	}
}
