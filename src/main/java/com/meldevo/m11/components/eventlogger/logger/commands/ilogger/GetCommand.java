package com.meldevo.m11.components.eventlogger.logger.commands.ilogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.eventlogger.logger.commands.ICommand;

/**
 * Carries a get request for one ObjectId together with the result holder that receives its
 * outcome.
 */
public class GetCommand implements ICommand
{

    /** This is the ObjectId of the item that is being requested. */
    private ObjectId theObjectId;
    /** This holds the result of this command. */
    private GetResult theGetResult;

    /**
     * Constructor GetCommand
     * 
     * @param anObjectId a reference to the ObjectId that is being
     * acessed.
     * @param aGetResult the GetResult object that will contain the
     * result of this request.
     * @throws NullPointerException if anObjectId or aGetResult are
     * null;
     */
    public GetCommand(ObjectId anObjectId, GetResult aGetResult) throws NullPointerException
    {
        if (anObjectId == null || aGetResult == null)
        {
            throw new NullPointerException();
        }
        theObjectId = anObjectId;
        theGetResult = aGetResult;
    }

    /**
     * Method getObjectId.
     * 
     * @return ObjectId the reference to the ObjectId.
     */
    public ObjectId getObjectId()
    {
        return theObjectId;
    }

    /**
     * Method getResult.
     * 
     * @return GetResult the GetResult that will contain the result of
     * this command.
     */
    public GetResult getResult()
    {
        return theGetResult;
    }

    /**
     * The flag is ignored. Any call marks the result as an error.
     */
    @Override
    public void setErrorResult(boolean aResult)
    {
        theGetResult.setError();
    }

}
