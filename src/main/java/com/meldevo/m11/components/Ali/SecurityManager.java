/*
 * Changes a username and password across a set of agents and the local user store when setValue
 * receives a "username:password" string. setValue checks the format and starts a separate thread
 * running PerformAction, so the caller returns before the outcome is known and the SetResult is
 * filled in later from that thread. The worker reads the current credentials and fetches a
 * comma-separated agent address list. It then queries each agent's device state and, only if every
 * agent reports an accepted state, pushes the new credentials to each agent in order. If an agent
 * update or the final local update fails, the agents already changed are rolled back to the old
 * credentials.
 */
package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.powersource.state.DeviceState;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserList;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class SecurityManager implements IDataObject {	
	private IDataSourceContainer theDataSourceContainer;
	
	public SecurityManager(IDataSourceContainer theDataSourceContainer)
	{
		this.theDataSourceContainer = theDataSourceContainer;
	}

	@Override
	public Object getValue(ObjectId whichObject) throws CommunicationException {
		// Reading is not supported; every call throws CommunicationException.
		throw new CommunicationException();
	}

	/**
	 * For example, "admin:secret" splits into two tokens and is accepted, while "admin" and
	 * "a:b:c" give a token count other than 2 and are rejected. StringTokenizer skips empty
	 * tokens, so "admin::secret" also yields two tokens and is accepted.
	 */
	@Override
	public void setValue(ObjectId whichObject, Object newValue, SetResult theResult) throws InvalidValueException, CommunicationException {
		// Non-string values and strings without exactly one colon-separated pair are rejected.
		if ((newValue instanceof String) && (parseUsername((String)newValue) != null))
		{
			// We're receiving a change of credentials.
			// expected format: username:password
			PerformAction performAction = new PerformAction((String)newValue,theResult);
			// setValue returns right after start, so theResult has not yet been set when the
			// caller regains control.
			Thread performActionThread = new Thread(performAction, getClass().toString());
			performActionThread.start();
		}
		else
			throw new InvalidValueException();
	}

	@Override
	public IAvailability getAvailability(ObjectId whichObject) {
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId whichObject) {
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId whichObject) {
		return null;
	}
	
	/**
	 * Carries the new credential string and the caller's SetResult onto the worker thread.
	 */
	public class PerformAction implements Runnable {
		// runs the credential change on its own thread
		private String theNewValue;
		private SetResult theSetResult;
		
		public PerformAction(String newValue, SetResult theResult)
		{
			theNewValue = newValue;
			theSetResult = theResult;
		}
		
		@Override
		public void run() {
			// The current credentials are read before any change so that a rollback can restore
			// them. Either value is null if its lookup throws.
			String currentUsername = getUsername(); // for attempting to roll back if necessary
			String currentPassword = getPassword(currentUsername);
			changeValue(currentUsername,currentPassword,theNewValue, theSetResult);
		}
		
	}

	private void changeValue(String currentUsername, String currentPassword, String newCredentials, SetResult theResult) {

		// failedAgents stays empty. It is reported on the early failure and state-check failure
		// paths, while the rollback paths report the vector returned by beginRollback.
		Vector failedAgents = new Vector();
		Vector agentsToRollback = new Vector(); // we should rollback any updated ones
		Vector elementAddresses = null;
		String credsList = null;
		
		try{
			// Any failure here fails the request without changing any credentials.
			credsList = (String)theDataSourceContainer.getDataSource().get(ManagerServerList.kOid).getValue();
		}catch(Exception e){
			theResult.setSuccessful(false, failedAgents);
			return;
		}

		if (credsList != null)
		{
			// If the list value is null, elementAddresses stays null. Both loops then do nothing
			// and only the local store is updated.
			elementAddresses = getAgentVector(credsList);
		}
		
		// do prechecks

		// is every agent in an acceptable state for updating?
		Iterator agentAddress = null;
		if (elementAddresses != null)
		{
			agentAddress = elementAddresses.iterator(); 
		}
		boolean stateOkay = true;
		
		// The loop does not stop at the first unacceptable agent, so every agent is queried.
		while ((agentAddress != null) && (agentAddress.hasNext()))
		{
			if (!isAcceptableState((String)agentAddress.next()))
			{
				stateOkay = false;
			}
		}
		
		// Are the devices in a state such that configuration can be changed?
		if (stateOkay)
		{
			// yes - do changes
			String username = parseUsername(newCredentials);
			String password = parsePassword(newCredentials);
			boolean updated = true; // if an update fails, we do not want to progress
			
			if (elementAddresses != null)
			{
				agentAddress = elementAddresses.iterator(); 
			}
			
			// Updates stop at the first agent that fails. Only agents updated before it are
			// recorded for rollback; the failing agent itself is not.
			while ((updated) && (agentAddress != null) && (agentAddress.hasNext()))
			{
				String nextAddress = (String)agentAddress.next();
				if (!updateAgent(nextAddress,username,password))
				{
					updated = false; // failed to update agent - abort other updates
				}
				else
					agentsToRollback.add(nextAddress);
			}
			// have all devices been updated (if there are devices)?
			if (!updated)
			{  // no
				// rollback to original
				Vector rollbackFailedAgents = beginRollback(agentsToRollback, currentUsername, currentPassword);
				// The returned vector lists agents whose restore failed and so may still hold the
				// new credentials; it is empty when the rollback fully succeeded.
				theResult.setSuccessful(false,rollbackFailedAgents);
			}
			else
			{  // yes
				// The local store is changed last, after every agent has accepted the new
				// credentials. If that write fails, all updated agents are rolled back.
				if(!setLocalSecurity(username,password))
				{
					// perform rollback
					Vector rollbackFailedAgents = beginRollback(agentsToRollback, currentUsername, currentPassword);
					theResult.setSuccessful(false,rollbackFailedAgents);
				}
				else
				{
					theResult.setSuccessful(true);
				}
						
			}
		}
		else
		{
			// Not okay - tell user request failed.
			theResult.setSuccessful(false, failedAgents);
		}
	}

	/**
	 * Tries to restore the old credentials on each listed agent and keeps going after failures. It
	 * returns the addresses whose restore failed; an empty result means every restore succeeded or
	 * there was nothing to restore.
	 */
	private Vector beginRollback(Vector agentsToRollback, String currentUsername, String currentPassword)
	{
		Vector rollbackFailedAgents = new Vector();
		
		if (agentsToRollback != null)
		{
			// yes there were updated ones
			Iterator someAgent = agentsToRollback.iterator();
			while ((someAgent != null) && (someAgent.hasNext()))
			{
				String nextAddress = (String)someAgent.next();
				if (!updateAgent(nextAddress, currentUsername, currentPassword))
				{
					// failed to roll back
					rollbackFailedAgents.add(nextAddress);
				}
			}
		}		
		
		return rollbackFailedAgents;
	}
	
	/**
	 * Writes a UserDataPacket holding the credentials and a fixed resource name to UserData.kOid
	 * on the local data source. Returns true only when the set reports success; any exception
	 * yields false.
	 */
	private boolean setLocalSecurity(String username, String password)
	{
		// update the local store
		boolean result = false;
		UserDataPacket theData = new UserDataPacket();
		theData.setUsername(username);
		theData.setPassword(password);
		theData.addResource("picard");
		
		try{
			SetResult thisResult = theDataSourceContainer.getDataSource().set(UserData.kOid, theData);
			if (thisResult.wasSuccessful())
			{
				result = true;
			}
		}catch(Exception e){}
			
		return result;
	}
	
	/**
	 * Sends credentials to one agent by wrapping a UserDataPacket in an AgentRequest of type 2 for
	 * UserData.kOid and setting it on CommunicateToAgent.kOid. An unresolvable address, an
	 * exception or an unsuccessful SetResult each give false.
	 */
	private boolean updateAgent(String agentAddressString, String username, String password)
	{	
		boolean updateWasSuccessful = false;
		
		InetAddress agentAddress = null;
		try{
			agentAddress = InetAddress.getByName(agentAddressString);
		}catch(Exception e){}
		
		if (agentAddress != null)
		{
			UserDataPacket theData = new UserDataPacket();
			theData.setUsername(username);
			theData.setPassword(password);
			theData.addResource("picard");
			
			AgentRequest theRequest = new AgentRequest();
			theRequest.setDestinationAddress(agentAddress);
			theRequest.setRequestType(2);
			theRequest.setObjectId(UserData.kOid);
			theRequest.setValue(theData);
			
			try{
				SetResult thisResult = theDataSourceContainer.getDataSource().set(CommunicateToAgent.kOid, theRequest);
				if (thisResult.wasSuccessful())
				{
					updateWasSuccessful = true;
				}
			}catch(Exception e){}
				
		}
		
		return updateWasSuccessful;
	}
	
	/**
	 * Asks the agent for its DeviceState with a type 1 request and reads the first element of the
	 * returned Vector as an Integer. The agent is acceptable only when that value is 1, 7 or 8. A
	 * null address, a resolve failure, an exception recorded on the reply, or any cast or
	 * empty-vector error gives false.
	 */
	private boolean isAcceptableState(String agentAddressString)
	{
		// prepare to get response
		boolean isAcceptableState = false;
		
		InetAddress agentAddress = null;
		try{
			if (agentAddressString != null)
			{
				agentAddress = InetAddress.getByName(agentAddressString);
			}
		}catch(Exception e){}
		
		if (agentAddress != null)
		{
			try{
				// Get status
				AgentRequest theRequest = new AgentRequest();
				theRequest.setDestinationAddress(agentAddress);
				theRequest.setObjectId(DeviceState.kOid);
				theRequest.setRequestType(1);
				
				theRequest = (AgentRequest)theDataSourceContainer.getDataSource().get(CommunicateToAgent.kOid, theRequest).getValue();
				if (theRequest.getException() == null)
				{
					Vector response = (Vector)theRequest.getValue();	
					Integer state = (Integer)response.firstElement();
					
					// check desired state
					if ((state.intValue() == 1) ||
						(state.intValue() == 7) ||
						(state.intValue() == 8))
					{
						// we have found something that says yes
						isAcceptableState = true;
					}						
				}
			}catch(Exception e) 
			{
			}
		}
		
		return isAcceptableState;
	}
	
	/**
	 * Returns the first element of the user list, so only the first user is considered. Returns
	 * null when the list is empty or the lookup throws.
	 */
	private String getUsername()
	{
		String username = null;
		Enumeration userList = null;
		
		try{
			userList = (Enumeration)theDataSourceContainer.getDataSource().get(UserList.kOid).getValue();
			if (userList.hasMoreElements())
				username = (String)userList.nextElement();
		}catch(Exception e)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Unable to get username.");
			}
			if (M11Debug.Critical)
			{
				M11Debug.log(e);
			}
		}
		return username;
	}
	
	private String getPassword(String username)
	{
		String password = null;
		
		try{
			// Looks up the user's data packet by name and takes its password; any exception, such
			// as a failed cast, leaves the result null.
			password = ((IUserDataPacket)theDataSourceContainer.getDataSource().get(UserData.kOid, username).getValue()).getPassword();
		}catch(Exception e)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Unable to get password.");
			}
			if (M11Debug.Critical)
			{
				M11Debug.log(e);
			}
		}
		
		return password;		
	}

	/**
	 * For example, "hostA,hostB" yields two entries, and "a,,b" yields "a" and "b" because empty
	 * tokens are skipped. Spaces around names are kept.
	 */
	private Vector getAgentVector(String credsList) {
		Vector result = new Vector();
		
		if (credsList != null)
		{
			StringTokenizer theTokenizer = new StringTokenizer(credsList, ",");
			while (theTokenizer.hasMoreTokens())
			{
				result.add(theTokenizer.nextToken());
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the part before the colon only when the string splits into exactly two non-empty
	 * tokens, else null. setValue uses a non-null result as its format check.
	 */
	private String parseUsername(String newCredentials)
	{
		String username = null;
		
		if (newCredentials != null)
		{
			StringTokenizer theTokenizer = new StringTokenizer(newCredentials, ":");
			if (theTokenizer.countTokens() == 2)
			{
				username = theTokenizer.nextToken();
			}
		}
		
		return username;
	}
	
	/**
	 * Returns the second token under the same two-token rule as parseUsername; "user:pass" gives
	 * "pass".
	 */
	private String parsePassword(String newCredentials)
	{
		String password = null;
		
		if (newCredentials != null)
		{
			StringTokenizer theTokenizer = new StringTokenizer(newCredentials, ":");
			if (theTokenizer.countTokens() == 2)
			{
				theTokenizer.nextToken(); // skip the username
				password = theTokenizer.nextToken();
			}
		}
		
		return password;
	}
}
