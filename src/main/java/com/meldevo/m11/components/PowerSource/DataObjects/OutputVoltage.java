package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.util.OEMDebug.OEMDebug;

/*****************************************************************************
* Module Name: OutputVoltage
* +---------------+
* | OutputVoltage |
* +---------------+
* 
* 
*****************************************************************************/
public class OutputVoltage extends BaseDataObject 
    implements IDataObject, IUpdatable
{
    private IDeviceTranslator theDeviceTranslator 	= null;
    private IStateMonitor theStateMonitor;

	private static final ObjectId	kObjectId 			= OutputLineVoltage.kOid;
    /**
     * Device command sent through the translator to read the output voltage.
     */
    private static final String	kUPSLinkCommand 		= "O";
    private static final String	kDataObjectName 		= "OutputVoltage";

	// Constant Data.
	private Float 		theCachedValue 		= null;


    /*****************************************************************************
    /**
     * Constructor
     * @param stateMonitor - is the parent components (of this data object)
     *          State Monitor. 
     * @param devInterface - is the parent components (of this data object)
     *          Device Interface. 
     */
    public OutputVoltage( IStateMonitor stateMonitor, IDeviceTranslator devInterface )
    {
		theDeviceTranslator = devInterface;
		theStateMonitor = stateMonitor;
		
		//Set the name of the DataObject
        setDataObjectName( kDataObjectName );

        // Add supported Oids to the list.
        addSupportedOid( kObjectId );
    }

	//****************************************************************************
	/**
	 * This method handles cached/availability/formatter requests.
	 * 
	 * @param objectId contains the ObjectId associated with the get request
	 *            being processed by this data object object. This will be the
	 *            ObjectId passed by the DataSource and need not be interrogated.
	 * @param getFieldId
	 *            contains the value specifying the particular type of get being
	 *            requested: 0 for the cached data, 1 for the availability, 3 for the formatter.
	 * @return GetResult contains either the requested data associated with the ObjectId and getFieldId or an error code indicating the data could not be retrieved.
	 * @throw InvalidObjectIdException - if the passed objectId is not one of the supported ObjectId's by the DataObject.
	 * @throw NotInitializedException
	 *****************************************************************************/
	public GetResult getData( ObjectId objectId, int getFieldId )
		throws InvalidObjectIdException, NotInitializedException
	{
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();
		
		GetResult result = new GetResult();

		switch (getFieldId)
		{
			default:
				result.setError();
				break;

			case 0: // cached data
				if (theCachedValue == null) {
					throw new NotInitializedException();
				} else {
					// A copy is returned so the caller cannot share the cached instance.
					result.setValue(new Float(theCachedValue.floatValue()));
				}
				break;
				
			case 1: // availability
				result.setValue(new Availability( theCachedValue != null ));
				break;
				
			case 3: // formatter
				// The formatter is given 3 and 1, matching the one-decimal reply that
				// validateResponse requires.
				result.setValue(new NumberFormatter("OutputVoltage", 3, 1));
				break;
		}
		
		return result;
	}

 
    //****************************************************************************
    /*****************************************************************************
	 * This method handles requests for non cached data. It returns the value to
	 * the data source which will, in turn, react and update everyone.
	 * 
     * @param objectId - Unique identifier of this data object.
     * 
     * Should be called whenever someone does not want to trust a cached value.
     *
     **/
    public GetResult getNonCachedData( ObjectId objectId )
		throws InvalidObjectIdException, CommunicationException
	{	
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();

		GetResult result = new GetResult();

		String response = null;
		try {
			// Any failure of the inquiry becomes a CommunicationException, which updateData
			// reports as a device-detection change.
			response = InquiryDataObject.inquiryGetNonCached( theDeviceTranslator , kUPSLinkCommand );
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		
		response = cleanResponse(response);
	
		// Checks the format before parsing; the parse below has its own guard in case a reply
		// passes the check but still will not parse.
		if (!validateResponse(response)) {
    		if (OEMDebug.OEM) {
    			OEMDebug.log("OutputVoltage unknown response " + response);
    		}
    		result.setError();
		} else {
			try {
				result.setValue(new Float(response));
			} catch (Exception e) {
	    		if (OEMDebug.OEM) {
	    			OEMDebug.log("OutputVoltage unknown response " + response);
	    		}
	    		result.setError();
			}
		}

		return result;
	}

    //****************************************************************************
    /*******************************************************************************
    /**
     * This method is called periodically and will update and data change to other
     * data objects (who are registered for.)
     *
     * @exception InvalidValueException
     * if the response from the UPS was not valid(does not match any number)
     */
    public void updateData() throws InvalidValueException
    {
		try {
			GetResult result = null;

			result = getNonCachedData(kObjectId);
			if (result.hasError()) {
				throw new InvalidValueException();
			} else {
				Float value = (Float) result.getValue();

				// A changed reading updates the cache and notifies listeners; an identical reading
				// is ignored.
				if ((theCachedValue == null) || (!theCachedValue.equals(value))) {
					theCachedValue = value;
					theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
				}
			}
		} catch (CommunicationException e) {
			DEBUG.Trace("OutputVoltage comm err");
			// A communication failure is reported under kDetectDeviceId with the value 2 instead
			// of being thrown, and the cached voltage is kept.
			theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2) );
		} catch (InvalidObjectIdException e) {
			DEBUG.Trace("OutputVoltage invalid object id");
		}

	}

  //****************************************************************************
    /**
     * isDynamic
     *
     * @return True - because DataObject will be updating output voltage info periodically
     *
     */
    public boolean isDynamic()
    {
        return true;
    }

 	//****************************************************************************
	/**
     * This method checks the data for correctness.
     *
     * 
	 * @param response The data to be checked.
     *      
     * @return boolean variable - true if no errors
     *                          - false if an error was found.
    *****************************************************************************/
    private boolean validateResponse( String response )
    {
        boolean isValid = true;

        // A reply must be exactly 5 characters and pass isDecimalString with 3, as in "120.5".
        if (  ( response == null ) 
        		||  ( response.length() != 5 )
        		||  ( isDecimalString(response, 3) == false ) ){
        
            isValid		= false;
        }
        return isValid;
    }
}
