/*
 * Serialises every get and set aimed at the data-logging objects onto one worker thread that
 * drives a DataLogFileLogger. Callers of get or set wrap the request in a command together with a
 * fresh result object, append it to a shared queue and get that result object back at once. The
 * run loop takes commands off the queue one at a time and dispatches on the object id, writing a
 * value, an error or a success flag into the result. The thread has to be started before queued
 * requests get answered, and the loop ends when taking from the queue is interrupted.
 */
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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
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
import java.util.Vector;

public class IndependentLogger extends Thread implements IDataConsumer {
    private static final String kClassName = "Independent Logger";
    private DataLogFileLogger theLogger;
    /**
     * Cleared by stopLogging or by an interrupt; the run loop checks it before each take from the
     * queue.
     */
    private boolean theContinueLogger = true;
    /**
     * Holds GetCommand and SetCommand objects from the public get and set methods until the worker
     * thread executes them in queue order.
     */
    private ApcQueue theQueue = new ApcQueue();

    public IndependentLogger() throws IOException {
        theLogger = new DataLogFileLogger();
    }

    public IndependentLogger(String logFileName) throws IOException {
        theLogger = new DataLogFileLogger(logFileName);
    }

    /**
     * Any other exception thrown while executing a command is not caught here, so it ends the
     * thread.
     */
    public void run() {
        while (theContinueLogger) {
            try {
                executeCommand((ICommand) theQueue.get());
            } catch (InterruptedException ex) {
                // An interrupt during the wait on the queue ends the loop for good; commands still
                // queued are left unexecuted.
                theContinueLogger = false;
            }
        }
    }

    /**
     * Unlike get and set, this call and setCommLost reach the file logger directly on the caller's
     * thread instead of going through the queue.
     */
    public void setCommEstablished() {
        theLogger.setCommEstablished();
    }

    public void setCommLost() {
        theLogger.setCommLost();
    }

    //  queues a request to disable logging, then stops the worker thread.
    public void stopLogging() {
        ObjectId anOid = EnableLogging.kOid;
        try {
            set(anOid, new Boolean(false)).wasSuccessful();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        // Clearing the flag and then interrupting wakes the worker if it is waiting on the queue,
        // so the loop exits without needing another command.
        theContinueLogger = false;
        interrupt();
    }

    /**
     * The returned GetResult is empty until the worker thread runs performGetCommand on it.
     */
    public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException {
        GetResult theResult = new GetResult();
        GetCommand theCommand = new GetCommand(id, theResult);
        theQueue.append(theCommand);
        return theResult;
    }

    /**
     * Only type 0 reaches the logger through the queue. Type 1 is answered at once with an
     * available status, types 2 and 3 are answered at once with an error, and any other type
     * throws, so get(id, 5) throws InvalidObjectIdException.
     */
    public GetResult get(ObjectId id, int type) throws InvalidObjectIdException, CommunicationException {
        GetResult theResult = new GetResult();
        switch (type) {
            case 0:
                theResult = get(id);
                break;
            case 1:
                theResult.setValue(new Availability(true));
                break;
            case 2:
                theResult.setError();
                break;
            case 3:
                theResult.setError();
                break;
            default:
                DEBUG.Log(kClassName, "Get:  bad ID or type");
                throw new InvalidObjectIdException();
        }
        return theResult;
    }

    /**
     * Nothing is checked here, so a value of the wrong type only fails later, when
     * performSetCommand casts it.
     */
    public SetResult set(ObjectId id, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        SetResult theResult = new SetResult();
        SetCommand theCommand = new SetCommand(id, aValue, theResult);
        theQueue.append(theCommand);
        return theResult;
    }

    /**
     * Anything that is neither a GetCommand nor a SetCommand is answered with its own error result
     * rather than being dropped.
     */
    private void executeCommand(ICommand command) {
        if (command instanceof GetCommand) {
            GetCommand getCommand = (GetCommand) command;
            performGetCommand(getCommand.getObjectId(), getCommand.getResult());
        } else if (command instanceof SetCommand) {
            SetCommand setCommand = (SetCommand) command;
            performSetCommand(setCommand.getObjectId(), setCommand.getValue(), setCommand.getResult());
        } else {
            command.setErrorResult();
        }
    }

    /**
     * An id not in the chain gets an error, and so does any exception from the logger. For
     * example, a get of an id used only for sets, such as EraseLogFile, falls through to the final
     * else.
     */
    private void performGetCommand(ObjectId id, GetResult aResult) {
        try {
            if (id.equals(ListOfDataObjectsToLog.kOid))
                aResult.setValue(theLogger.getListOfDataObjectsToLog());
            else if (id.equals(SampleRate.kOid))
                aResult.setValue(theLogger.getSampleRate());
            else if (id.equals(LogFileLocation.kOid))
                aResult.setValue(theLogger.getLogFileLocation());
            else if (id.equals(GetLoggedData.kOid))
                aResult.setValue(theLogger.getLoggedData());
            else if (id.equals(EnableLogging.kOid))
                aResult.setValue(theLogger.getEnableLogging());
            else if (id.equals(EnableTruncation.kOid))
                aResult.setValue(theLogger.getEnableTruncation());
            else if (id.equals(TruncationPeriod.kOid))
                aResult.setValue(theLogger.getTruncationPeriod());
            else
                aResult.setError();
        } catch (Exception ex) {
            // The message names the id so that a failed read can be traced after the result shows
            // only an error.
            DEBUG.Log(kClassName, "perform_get_command:  bad get (ObjectId:" + id.toString() + ")");
            aResult.setError();
        }
    }

    /**
     * Each recognised id casts the value to the type its logger setter expects and reports success
     * only after that setter returns. For example, setting SampleRate with a String throws
     * ClassCastException, which the catch below turns into an unsuccessful result.
     */
    private void performSetCommand(ObjectId id, Object aValue, SetResult aResult) {
        try {
            if (id.equals(RegisterDataObjectToLog.kOid)) {
                theLogger.registerDataObjectToLog((DataLogColumn) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(UnRegisterDataObjectToLog.kOid)) {
                theLogger.unregisterDataObjectToLog((DataLogColumn) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(ListOfDataObjectsToLog.kOid)) {
                theLogger.setListOfDataObjectsToLog((Vector) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(SampleRate.kOid)) {
                theLogger.setSampleRate((Integer) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(TruncateFileByDate.kOid)) {
                theLogger.truncateFileByDate((Date) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(LogFileLocation.kOid)) {
                theLogger.setLogFileLocation((String) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(EraseLogFile.kOid)) {
                // EraseLogFile and ExplicitSample ignore the value, so any object, null included,
                // works as the argument.
                theLogger.eraseLogFile();
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(ExplicitSample.kOid)) {
                theLogger.explicitSample();
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(EnableLogging.kOid)) {
                theLogger.setEnableLogging((Boolean) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(EnableTruncation.kOid)) {
                theLogger.setEnableTruncation((Boolean) aValue);
                aResult.setSuccessful(true);
                return;
            } else if (id.equals(TruncationPeriod.kOid)) {
                theLogger.setTruncationPeriod((Integer) aValue);
                aResult.setSuccessful(true);
                return;
            }
            else
                aResult.setSuccessful(false);
        } catch (Exception ex) {
            // The catch covers both failed casts and exceptions from the logger itself, and the
            // value is logged through String.valueOf so that a null value still prints.
            DEBUG.Log(kClassName, "perform_set_command:  bad set (ObjectId:" + id.toString() + ",aValue:" + String.valueOf(aValue) + ")");
            aResult.setSuccessful(false);
        }
    }

    /**
     * The source is passed straight to the file logger, which does the sampling; no command is
     * queued.
     */
    public void setDataSource(IDataSource aSource) {
        theLogger.setDataSource(aSource);
    }
}
