/*
 * Exposes the power source's serial number as a data object that can be read and refreshed but not
 * written. getNonCachedData queries the device and accepts the reported string only if the
 * StringValidator passes. updateData stores that string in theCachedValue and reports a change
 * when it differs. getData then serves the cached copy, throwing NotInitializedException for
 * property 0 until a refresh has succeeded.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class SerialNumber
    extends BaseDataObject
    implements IReadableDataObject, IUpdatableDataObject 
{
    private IDeviceTranslator theDeviceTranslator;
    private static final String kDataObjectName = "SerialNumber";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid;
    /**
     * Null until updateData succeeds; it holds the raw string from the device without conversion.
     */
    private String theCachedValue;
    private IValidator theValidator;

    public SerialNumber(IDeviceTranslator deviceTranslator) {
        theDeviceTranslator = deviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
        // The string read from the device must pass this validator before it is returned or
        // cached.
        theValidator = new StringValidator(1, 16, 8, null);
    }

    /**
     * Handles only properties 0, 1 and 3. There is no allowed-value list, so property 2 falls to
     * the default and marks an error.
     */
    public GetResult getData(ObjectId oid, int property) 
            throws InvalidObjectIdException, 
                   NotInitializedException 
    {
        
        if (!supportsOid(oid)) {
            DEBUG.Trace (kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();            
        }

        GetResult retVal = new GetResult();

        switch (property) {
            case 0:
                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
                retVal.setValue(theCachedValue);
            break;
            case 1:
                retVal.setValue(theCachedValue == null?kNotAvailable: kAvailable);
            break;
            case 3:
                // A SimpleFormatter is used rather than a TranslatingFormatter, since there is no
                // display-to-code table for a free-form string.
                retVal.setValue(new SimpleFormatter(this));
            break;
            default:
                retVal.setError();
            break;
        }

        return retVal;
    }

    public GetResult getNonCachedData(ObjectId oid) 
            throws InvalidObjectIdException, 
                   CommunicationException, 
                   InvalidValueException {

        if (!supportsOid(oid)) {
            DEBUG.Trace(kDataObjectName + " invalid oid exception");
            throw new InvalidObjectIdException();            
        }

        GetResult retVal = new GetResult();
        IUsageData usageData = null;

        try {
            usageData =  (IUsageData)theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {  
           // Rewraps translator failures by kind: InvalidValueException and
           // InvalidObjectIdException keep their type, and any other exception becomes a
           // CommunicationException.
           if (e instanceof InvalidValueException)                 
               throw new InvalidValueException(e);
           else if (e instanceof InvalidObjectIdException) 
               throw new InvalidObjectIdException(e);
           else 
               throw new CommunicationException(e);
        } 

        // The string form is checked for null before validation. That same string is validated,
        // returned and later cached, with no conversion step.
        if (null != usageData && usageData.isDataPresent() && null != usageData.toString()) {
            if(theValidator.validateValue(usageData.toString())) {
                 retVal.setValue(usageData.toString());
            } else {
                if(M11Debug.Development ){
                    M11Debug.log(kDataObjectName + " validate failed "  + usageData );
                }
                throw new InvalidValueException();
            }
        }
        else {
            if(M11Debug.Development ){
                M11Debug.log(kDataObjectName + " not present " + usageData );
            }
            // A null query result, missing data or a null string are all reported as an invalid
            // value.
            throw new InvalidValueException();
        }

        return retVal;
    }

    /**
     * Returns null when the serial number matches the cache, otherwise a one-element Vector with
     * the new value. InvalidValueException and CommunicationException reach the caller.
     */
    public Vector updateData() 
            throws InvalidValueException, 
                   CommunicationException {

        GetResult getResult = null;
        Vector dataChange = null;

        // Only InvalidObjectIdException is caught and dropped here; other failures leave the
        // method.
        try {
            getResult = this.getNonCachedData(kObjectId);
            if (getResult.hasError()) {
                throw new InvalidValueException();
            }
        }
        catch(InvalidObjectIdException e) {
        }
        
        String newValue = (String)getResult.getValue();
        //ignoring dynamic and availability
        if (null == theCachedValue || !theCachedValue.equals(newValue)) {
            theCachedValue = newValue;
            dataChange = new Vector();
            dataChange.addElement(
                    new DataChange(kObjectId, theCachedValue));
        }

        return dataChange;
    }

  
}
