/*
 * Caches the name-value tables a transport adapter decodes from status and configuration
 * responses, and serves reads and writes against them. refreshStatusPage and refreshConfigPage
 * pass a raw response to the adapter and replace the cached data or configuration table with the
 * result. readValue, readObject and readConfigItem look names up in those cached tables, while
 * readControlItem asks the adapter for a fresh control table on every call and writeValue goes
 * straight to the adapter. A null data table means no status page is available, so data reads fail
 * until a status refresh succeeds.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.M11Debug;

import java.util.Hashtable;

public class DataStore
{
    //
    // Members
    //
    private M11ComponentSynchronizer    theSynchronizer;
    private ITransportAdapter           theTransportAdapter;
    /**
     * Null from construction and after invalidateData until refreshStatusPage stores an adapter
     * result; isNetworkCommEstablished reports on exactly this field.
     */
    private Hashtable                   theDataSet;
    private Hashtable                   theControlSet;
    /**
     * Stays null until refreshConfigPage first succeeds, so readConfigItem throws before that.
     */
    private Hashtable                   theConfigurationSet;


    //
    // Constructors
    //
    DataStore(ITransportAdapter theAdapter)
    {
        theTransportAdapter = theAdapter;

        // Invalidate data set so readers are blocked.
        theDataSet = null;
    }


    //
    // Public methods
    //
    public String readValue(String theDataItem) throws
                                        CommunicationException,
                                        InvalidDataIdentifierException
    {
        String        Value = null;

        if (theTransportAdapter != null)
        {
            if (theDataSet != null)
            {
                // A name missing from the table yields null rather than an exception; a null name
                // makes Hashtable.get throw NullPointerException, and a stored value that is not a
                // String makes the cast throw ClassCastException.
                Value = (String)theDataSet.get(theDataItem);
            }
            else
            {
                // The adapter exists but no status page has been decoded yet, or the data was
                // invalidated; this differs from the no-argument exception thrown when there is no
                // adapter.
                throw new CommunicationException(1);
            }
        }
        else
        {
            throw new CommunicationException();
        }

        return(Value);
    }

    public Object readObject(String theDataItem) throws
                                                 CommunicationException,
                                                 InvalidDataIdentifierException
    {
        Object        Value = null;

        if (theTransportAdapter != null)
        {
            if (theDataSet != null)
            {
                Value = theDataSet.get(theDataItem);
            }
            else
            {
                throw new CommunicationException(1);
            }
        }
        else
        {
            throw new CommunicationException();
        }

        return(Value);
    }


    public String readControlItem(String theDataItem) throws
                                                 CommunicationException,
                                                 InvalidDataIdentifierException
    {
        String        Value       = null;

        if (theTransportAdapter != null)
        {
           try
            {
                // Fetched again on each call and stored in the field, so the value reflects the
                // adapter's current control set rather than a refresh step; if the adapter returns
                // null the method returns null.
                theControlSet = theTransportAdapter.getControlSet();

                if (theControlSet != null)
                {
                    Value = (String)theControlSet.get(theDataItem);
                }

            }
            catch (TransportCommException E)
            {
                throw new CommunicationException(1);
            }
        }
        else
        {
            throw new CommunicationException();
        }

        return(Value);
    }

    public String readConfigItem(String theDataItem) throws
                                                 CommunicationException,
                                                 InvalidDataIdentifierException
    {
        String        Value = null;

        if (theTransportAdapter != null)
        {
            if (theConfigurationSet != null)
            {
                Value = (String)theConfigurationSet.get(theDataItem);
            }
            else
            {
                throw new CommunicationException(1);
            }
        }
        else
        {
            throw new CommunicationException();
        }

        return(Value);
    }

    /**
     * Every exception from the adapter, including a null adapter, is passed on as
     * CommunicationException(1), so callers learn that the write failed.
     */
    public  void writeValue(String theDataItem, String theValue) throws CommunicationException
    {
        try
        {
            theTransportAdapter.setControlData(theDataItem, theValue);
        }
        catch(Exception E)
        {
            throw new CommunicationException(CommunicationException.kCommunicationsLost, E);
        }
    }

    public boolean refreshStatusPage(byte[] theResponse)
    {
        boolean               HasCommunications = true;
        int                   EpromVersion      = 0;

        try
        {
            Hashtable Data = theTransportAdapter.getDataSet(theResponse);
            // Assigned only after getDataSet returns, so a TransportCommException leaves the
            // previous table, or null, in place.
            theDataSet               = Data;

           try
            {
                // These lookups only feed verbose logging; any failure in them is swallowed so it
                // cannot turn a successful refresh into a false return.
                Object SD = readObject("SD");
                if (SD != null)
                {
                    if (M11Debug.Verbose) { M11Debug.log("*** SD = " + SD.toString()); }
                }

                Object ST = readObject("ST");
                if (ST != null)
                {
                    if (M11Debug.Verbose) { M11Debug.log("*** ST = " + ST.toString()); }
                }
                else
                {
                    if (M11Debug.Verbose) { M11Debug.log("*** ST = <null>"); }
                }

                Object SM = readObject("SM");
                if (SM != null)
                {
                    if (M11Debug.Verbose) { M11Debug.log("*** SM = " + SM.toString()); }
                }
            }
            catch(Exception B)
            {
            }
        }
        catch (TransportCommException E)
        {
            // A false return means the response could not be decoded; the cached data table is not
            // cleared here, and only invalidateData clears it.
            HasCommunications = false;
            if (M11Debug.Verbose) { M11Debug.log(E.toString()); }
        }

        return(HasCommunications);
    }


    public boolean refreshConfigPage(byte[] theResponse)
    {
        boolean               HasCommunications = true;

        try
        {
            Hashtable Data          = theTransportAdapter.getConfigurationSet(theResponse);
            theConfigurationSet     = Data;
        }
        catch (TransportCommException E)
        {
            HasCommunications = false;
            if (M11Debug.Verbose) { M11Debug.log(E.toString()); }
        }

        return(HasCommunications);
    }

    public void invalidateData()
    {
        theDataSet = null;
    }


    public boolean isNetworkCommEstablished()
    {
        boolean    Established = false;

        // True once a status refresh has stored a non-null table and until invalidateData; it does
        // not test the adapter or any connection.
        if (theDataSet != null)
            Established = true;

        return(Established);
    }

}
