/*
 * Presents communication, configuration and turn-off settings for a group of power sources as if
 * the group were one device. Reads go only to the manager's first data source, while writes are
 * sent to every data source and their results are gathered into one aggregate. The manager must be
 * supplied through setDataAggregatorRuleManager before any call, as every method reads it.
 */
package com.meldevo.m11.components.psaggregator.rules.data.advanced;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.SetResultAgg;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.ds.esxiconfiguration.ESXIConfig;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.util.Iterator;
import java.util.Vector;

/**
 * Returns the value of the first device in our list, and sets the requested value on all
 * the devices in the group.
 */
public class GroupedSameOnAllDataRule implements IDataRule 
{
	/**
	 * Package-private and unset until setDataAggregatorRuleManager runs; any method called before
	 * that throws NullPointerException.
	 */
	DataAggregatorRuleManager theManager;
	
	public Iterator<ObjectId> getOids() 
	{
		Vector<ObjectId> supported = new Vector<ObjectId>();

		supported.add( TCPIPCommunication.MulticastAddress.getObjectId() );
		supported.add( TCPIPCommunication.UnicastAddress.getObjectId() );
		supported.add( TCPIPCommunication.AuthUserName.getObjectId() );
		supported.add( TCPIPCommunication.PasswordPhrase.getObjectId() );
		supported.add( TCPIPCommunication.AuthKey.getObjectId() );
		supported.add( TCPIPCommunication.PollInterval.getObjectId() );
		supported.add( TCPIPCommunication.LocalhostAddress.getObjectId() );
		supported.add( TCPIPCommunication.EventReceiverPort.getObjectId() );
		supported.add( TCPIPCommunication.AcceptCerts.getObjectId() );
		supported.add( TCPIPCommunication.DataRequestPort.getObjectId() );
		supported.add( TCPIPCommunication.Protocol.getObjectId() );

		supported.add( ESXIConfig.ChangeMode.getObjectId() );

		// PasswordPhrase is also added above, so the iterator yields it twice.
		supported.add( TCPIPCommunication.PasswordPhrase.getObjectId() );

		supported.add( Setting.TurnOffSOGOnShutdown.getObjectId() );

		supported.add( OperatingStatus.PowerSourceTurnOffTime.getObjectId() );
		supported.add( OperatingStatus.PowerSourceTurnOffOnBattery.getObjectId() );

		return supported.iterator();

	}

	public GetResult get(ObjectId anObjectId) 
	throws InvalidObjectIdException, CommunicationException 
	{
		GetResult getResult = new GetResult();
		// With no first source the caller gets an error result instead of an exception.
		IDataSource theDataSource = theManager.getFirstDataSource();
		if (theDataSource != null)
		{
			getResult = theDataSource.get( anObjectId );
		}		
		else
		{
			getResult.setError();
		}
		return getResult;
	}

	public GetResult get(ObjectId anObjectId, int aGetType)
	throws InvalidObjectIdException, CommunicationException 
	{
		GetResult getResult = new GetResult();
		IDataSource theDataSource = theManager.getFirstDataSource();
		if (theDataSource != null)
		{
			// The get type is passed through unchanged, so metadata and availability also come
			// from the first source.
			getResult = theDataSource.get( anObjectId, aGetType );
		}
		else
		{
			getResult.setError();
		}
		return getResult;
	}

	public GetResult get(ObjectId anObjectId, Object aValue)
	throws InvalidObjectIdException, CommunicationException,
	InvalidValueException 
	{
		GetResult getResult = new GetResult();
		IDataSource theDataSource = theManager.getFirstDataSource();
		if (theDataSource != null)
		{
			getResult = theDataSource.get( anObjectId, aValue );
		}
		else
		{
			getResult.setError();
		}
		return getResult;
	}

	public SetResult set(ObjectId anObjectId, Object aValue)
	throws InvalidObjectIdException, CommunicationException,
	InvalidValueException 
	{
		// With no sources the loop is skipped and an empty aggregate is returned.
		Vector<IDataSource> sources = theManager.getAllDataSources();
		Iterator<IDataSource> iter = sources.iterator();
		SetResultAgg result = new SetResultAgg();
		CommunicationException commFailure = null;
		while( iter.hasNext() )
		{
			IDataSource source = iter.next();
			try
			{
				// Only CommunicationException is caught, so one unreachable source does not stop
				// the rest from being set. Any other exception, such as InvalidValueException,
				// leaves at once, and later sources are not written.
				result.addSetResult( source.set( anObjectId, aValue ) );
			}
			catch( CommunicationException e )
			{
				// Only the first communication failure is kept; later ones are dropped.
				if( commFailure == null )
				{
					commFailure = e;
				}
			}
		}
		// The failure is thrown after every source was tried, so the aggregated results gathered
		// so far are not returned to the caller.
		if( commFailure != null )
		{
			throw commFailure;
		}
		return result;
	}

	public void setDataAggregatorRuleManager(
			DataAggregatorRuleManager aManager) 
	{
		this.theManager = aManager;
	}

}
