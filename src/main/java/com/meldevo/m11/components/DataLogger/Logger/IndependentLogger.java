package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ICommand;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger.GetCommand;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger.SetCommand;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.dataLoggingGroup.Count;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetRange;
import com.meldevo.m11.ds.services.dataLoggingGroup.ListOfDataObjectsToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.LogFileLocation;
import com.meldevo.m11.ds.services.dataLoggingGroup.RegisterDataObjectToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncateFileByDate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod;
import com.meldevo.m11.ds.services.dataLoggingGroup.UnRegisterDataObjectToLog;
import com.meldevo.m11.util.ApcQueue;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class uses another object to maintain attributes and to perform the high level
 * actions that may be requested of it.  The IndependentLogger is mostly a wrapper on the
 * collaborating class (DataLogFileLogger).
 */
public class IndependentLogger extends Thread implements IDataConsumer
{
  /**
   * Cleared by stopLogging or by an interrupt; the loop then ends after the current command.
   */
  private boolean theContinueLogger = true;
  private DataLogFileLogger theLogger;
  private ApcQueue theQueue = new ApcQueue();

  public IndependentLogger()throws IOException
  {
    theLogger = new DataLogFileLogger();
  }

  /**
   * This method is invoked when the DataLogger thread is started.  The incoming
   * commands to the DataLogger are handled on this thread.
   */
  public void run()
  {
    while (theContinueLogger)
    {
      try
      {
	// All commands run one at a time on this thread, so logger calls never overlap with each
	// other.
	executeCommand((ICommand)theQueue.get());
      }
      catch (InterruptedException e)
      {
	theContinueLogger = false;
      }
    }
  }

  public void setCommEstablished()
  {
    theLogger.setCommEstablished();
  }
  
  public void setCommLost()
  {
    theLogger.setCommLost();
  }

  public void stopLogging()
  {
    ObjectId objectId = EnableLogging.kOid;
    
    //pause the daemon timer that is issuing "explicitSample" commands in response
    //to the timer notifications
    try
    {
      // Pausing goes through the queue like any other set, so it runs before the interrupt only if
      // the queue reaches it first.
      SetResult result = set(objectId, new Boolean(false));
      result.wasSuccessful();
    }
    catch(Exception e)
    {
      System.out.println(e);
    }
    theContinueLogger = false;
    // The interrupt wakes the thread blocked in the queue get so run can exit.
    interrupt();  //kill the processing queue
  }

  /**
   * This method is used to get a value from the data source
   *
   * @param	anObjectId	the id of the object to return
   *
   * @return	GetResult, the result of the operation
   */
  public GetResult get(ObjectId anObjectId)throws InvalidObjectIdException, CommunicationException
  {
    // The result is returned before the command has run; it is filled in later on the logger
    // thread.
    GetResult result = new GetResult();
    
    GetCommand command = new GetCommand(anObjectId, result);
    theQueue.append(command);
    
    return result;
  }
  
  /**
   * This method is used to get a value from the data source
   *
   * @param	anObjectId	the id of the object to return
   * @param	aGetType	the getType of Get
   * @return	GetResult, the result of the operation
   */
  public GetResult get (ObjectId anObjectId, int aGetType)throws InvalidObjectIdException, CommunicationException
  {
    GetResult available = new GetResult();
    
    switch (aGetType)
    {
      // Type 0 is a normal queued get, type 1 always reports the object available, and types 2 and
      // 3 always fail.
      case 0:
	available = get(anObjectId);
	break;
      case 1:
	available.setValue(new Availability(true));
	break;

      case 2:
	available.setError();
	break;
	
      case 3:
	available.setError();
	break;

      default:
	if (M11Debug.Development) M11Debug.log("Get:  bad ID or type");
      throw new InvalidObjectIdException();
   }
    return available;
  }

  /**
   * This method is used to get a value from the data source (getRange, getCount)
   *
   * @param	anObjectId	the id of the object to return
   * @param	anObject	parameter for the get
   * @return	GetResult, the result of the operation
   */
  public GetResult get(ObjectId anObjectId, Object anObject)throws InvalidObjectIdException, CommunicationException
  {
    GetResult result = new GetResult();
    
    GetCommand command = new GetCommand(anObjectId, result, anObject);
    theQueue.append(command);
    
    return result;
  }
  
  /**
   * This method is used to set a value in the data source
   *
   * @param	anObjectId	the id of the object to return
   * @param	anObject	the object to set
   *
   * @return	SetResult, the result of the operation
   */
  public SetResult set(ObjectId anObjectId, Object anObject)throws InvalidValueException, InvalidObjectIdException, CommunicationException
  {
    SetResult result = new SetResult();
    
    SetCommand command = new SetCommand(anObjectId, anObject, result);
    theQueue.append(command);
    
    return result;
  }

  /**
   * This method executes methods on the groups objects.
   */
  private void executeCommand(ICommand aCommand)
  {
    if(aCommand instanceof GetCommand)
    {
      GetCommand local_command = (GetCommand)aCommand;
      performGetCommand(local_command.getObjectId(),local_command.getResult(), local_command.getObject());
    }
    else if(aCommand instanceof SetCommand)
    {
      SetCommand local_command = (SetCommand)aCommand;
      performSetCommand(local_command.getObjectId(),local_command.getValue(),local_command.getResult());
    }
    else
    {
      aCommand.setErrorResult();
    }
  }

  /**
   * This method executes the get commands.
   */
  private void performGetCommand(ObjectId anObjectId, GetResult aResult, Object anObject)
  {
    try
    {
      if (anObjectId.equals(ListOfDataObjectsToLog.kOid))
      {
	aResult.setValue(theLogger.getListOfDataObjectsToLog());
      }
      else if (anObjectId.equals(SampleRate.kOid))
      {
	aResult.setValue(theLogger.getSampleRate());
      }
      else if (anObjectId.equals(LogFileLocation.kOid))
      {
	aResult.setValue(theLogger.getLogFileLocation());
      }
      else if (anObjectId.equals(GetLoggedData.kOid))
      {
	aResult.setValue(theLogger.getLoggedData());
      }
      else if (anObjectId.equals(EnableLogging.kOid))
      {
	aResult.setValue(theLogger.getEnableLogging());
      }
      else if (anObjectId.equals(EnableTruncation.kOid))
      {
	aResult.setValue(theLogger.getEnableTruncation());
      }
      else if (anObjectId.equals(TruncationPeriod.kOid))
      {
	aResult.setValue(theLogger.getTruncationPeriod());
      }
      else if (anObjectId.equals(Count.kOid))
      {
	aResult.setValue(theLogger.getCount());
      }
      else if (anObjectId.equals(GetRange.kOid))
      {
	// A null argument leaves the result unset rather than setting an error.
	if (anObject != null)
	{
	  Integer historyStartIndex = null;
	  Integer historyEndIndex = null;
	  // With only two tokens the order defaults to ascending.
	  String orderBy = "ASC";

	  StringTokenizer st = new StringTokenizer(anObject.toString(), ",");

	  // The argument is "start,end" or "start,end,order"; any other number of fields is an error.
	  if (st.countTokens() == 2)
	  {
	    try
	    {
	      historyStartIndex = new Integer(st.nextToken().trim());
	      historyEndIndex = new Integer(st.nextToken().trim());
	      aResult.setValue(theLogger.getRange(historyStartIndex, historyEndIndex, orderBy));
	    }
	    catch (NumberFormatException nfe)
	    {
	      if( M11Debug.Critical )
	      {
		M11Debug.log( "Datalog GetRange invalid values: " + anObject.toString() );
	      }
	      aResult.setError();
	    }
	  }
	  else if (st.countTokens() == 3)
	  {
	    try
	    {
	      historyStartIndex = new Integer(st.nextToken().trim());
	      historyEndIndex = new Integer(st.nextToken().trim());
	      orderBy = st.nextToken().trim();
	      aResult.setValue(theLogger.getRange(historyStartIndex, historyEndIndex, orderBy));
	    }
	    catch (NumberFormatException nfe)
	    {
	      if( M11Debug.Critical )
	      {
		M11Debug.log( "Datalog GetRange invalid values: " + anObject.toString() );
	      }
	      aResult.setError();
	    }
	  }
	  else
	  {
	    aResult.setError();
	  }
	}
      }
      else
      {
	aResult.setError();
      }
    }
    catch (Exception e)
    {
      if (M11Debug.Development) M11Debug.log("perform_get_command:  bad get (ObjectId:" + anObjectId.toString() + ")");
      aResult.setError();
    }
  }

  private void performSetCommand(ObjectId anObjectId, Object anObject, SetResult aResult)
  {
    try
    {
      if (anObjectId.equals(RegisterDataObjectToLog.kOid))
      {
	theLogger.registerDataObjectToLog((DataLogColumn)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(UnRegisterDataObjectToLog.kOid))
      {
	theLogger.unregisterDataObjectToLog((DataLogColumn)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(ListOfDataObjectsToLog.kOid))
      {
	theLogger.setListOfDataObjectsToLog((Vector)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(SampleRate.kOid))
      {
	theLogger.setSampleRate((Integer)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(TruncateFileByDate.kOid))
      {
	theLogger.truncateFileByDate((Date)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(LogFileLocation.kOid))
      {
	theLogger.setLogFileLocation((String)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(EraseLogFile.kOid))
      {
	theLogger.eraseLogFile();
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(ExplicitSample.kOid))
      {
	theLogger.explicitSample();
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(EnableLogging.kOid))
      {
	theLogger.setEnableLogging((Boolean)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(EnableTruncation.kOid))
      {
	theLogger.setEnableTruncation((Boolean)anObject);
	aResult.setSuccessful(true);
      }
      else if (anObjectId.equals(TruncationPeriod.kOid))
      {
	theLogger.setTruncationPeriod((Integer)anObject);
	aResult.setSuccessful(true);
      }
      else
      {
	aResult.setSuccessful(false);
      }      
    }
    catch (Exception e)
    {
      // A null value is logged as "null" in the log message.
      if (M11Debug.Development) M11Debug.log("perform_set_command:  bad set (ObjectId:" + anObjectId.toString() + ",aValue:" + String.valueOf(anObject) + ")");
      aResult.setSuccessful(false);
    }
  }
    
  public void setDataSource(IDataSource aDataSource)
  {
    theLogger.setDataSource(aDataSource);
  }
}
