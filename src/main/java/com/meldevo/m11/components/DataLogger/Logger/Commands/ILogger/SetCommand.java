/*
 * Holds a set request for a logger: the target object id, the value to write, and the result that
 * reports the outcome. The constructor rejects null for any of the three, so none of the accessors
 * returns null. setErrorResult marks that result unsuccessful.
 */
package com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ICommand;

/** Set command for a logger.
 */
public class SetCommand implements ICommand
  {
    /** Member variables. */
    private ObjectId theObjectId;
    private SetResult theSetResult;
    private Object theValue;

    /** Constructor. */
    public SetCommand(ObjectId inObjectId, Object inValue, SetResult inSetResult)
      {
        // Unlike GetCommand, the value is required here too.
        if ((inObjectId == null) || (inSetResult == null) || (inValue == null)) {
          throw new NullPointerException();
        }
        theObjectId = inObjectId;
        theValue = inValue;
        theSetResult = inSetResult;
      }

    /** Accessors. */
    public ObjectId getObjectId() { return theObjectId; }
    public Object getValue() { return theValue; }
    public SetResult getResult() { return theSetResult; } 

    public void setErrorResult()
      {
        theSetResult.setSuccessful(false);
      }
  }
