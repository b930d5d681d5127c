/*
 * Holds a get request for a logger: the target object id, the result to fill in, and an optional
 * object supplied with the get. Both constructors reject a null id or result, so getObjectId and
 * getResult never return null. setErrorResult reports failure by marking that result object as an
 * error.
 */
package com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ICommand;

/** Get command for a logger.
 */
public class GetCommand implements ICommand
  {
    /** Instance variables */ 
    private ObjectId theObjectId;
    private GetResult theGetResult;
    private Object theGetObject;

    /** Constructor. */
    public GetCommand(ObjectId inObjectId, GetResult inGetResult) throws NullPointerException
    {
      if ((inObjectId == null) || (inGetResult == null)) {
        throw new NullPointerException();
      }
      theObjectId = inObjectId;
      theGetResult = inGetResult;
    }

    /** Constructor that also carries an object for the get. */
    public GetCommand(ObjectId inObjectId, GetResult inGetResult, Object inGetObject) throws NullPointerException
    {
      // Unlike the id and result, inGetObject may be null, and the two-argument constructor leaves
      // it null.
      if ((inObjectId == null) || (inGetResult == null)) {
        throw new NullPointerException();
      }
      theObjectId = inObjectId;
      theGetResult = inGetResult;
      theGetObject = inGetObject;
    }

    /** Accessors */
    public ObjectId getObjectId() { return theObjectId; }
    public GetResult getResult() { return theGetResult; }
    public Object getObject() { return theGetObject;}

    public void setErrorResult() {
      theGetResult.setError();
    }
}
