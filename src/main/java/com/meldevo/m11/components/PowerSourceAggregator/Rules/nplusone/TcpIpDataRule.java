/*
 * Serves the TCP/IP data request port and IP address OIDs over all power sources held by the
 * manager. A plain get collects one value per source into a Vector, while indexed and argument
 * gets go only to the first source. set always refuses with InvalidObjectIdException, so these
 * values are read-only through this rule. setDataAggregatorRuleManager must run before any get.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.ds.powersource.communication.tcpip.DataRequestPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class TcpIpDataRule implements IDataRule
{
  DataAggregatorRuleManager theManager;

  public TcpIpDataRule()
  {
  }

  public Iterator getOids()
  {
    Vector v = new Vector();

    v.add(DataRequestPort.kOid);

    v.add(IpAddress.kOid);

    return v.iterator();
  }

  public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException
  {
    GetResult result = new GetResult();
 
    Vector values = new Vector();
 
    // Builds one entry per source in manager order; a source whose get throws gets a placeholder
    // string, so positions match the source list.
    Vector v = theManager.getAllDataSources();

    for (Iterator itr = v.iterator(); itr.hasNext();)
    {
      IDataSource ds = (IDataSource)itr.next();
      try
      {
        // A null result from ds.get throws here and is caught below, so it also becomes the
        // placeholder.
        Object data = (ds.get(id)).getValue();

        if (data instanceof InetAddress)
	    {
	       values.add((InetAddress)data);
	    } 
        else if (data instanceof Integer)
	    {
	       values.add((Integer)data);
	    }
	    else
	    {
	      // Any value that is not an InetAddress or Integer, including null, gets the same
	      // placeholder as a failed read.
	      values.add("ErrorData at get()");
	    }
      } 
      catch (Exception e)
      {
        values.add("ErrorData at get()");
      }
    }

    result.setValue(values);
	return result;
  }

  public GetResult get(ObjectId id, int i) throws InvalidObjectIdException, CommunicationException
  {
	// Only the first source answers; the others are not asked.
	return theManager.getFirstDataSource().get(id, i);
  }

  public GetResult get(ObjectId id, Object o) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
	return theManager.getFirstDataSource().get(id, o);
  }

  public SetResult set(ObjectId id, Object o) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
	// Thrown for every id, even the two this rule lists in getOids.
	throw new InvalidObjectIdException();
  }

  public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager)
  {
    this.theManager = theManager; 
  }

}
