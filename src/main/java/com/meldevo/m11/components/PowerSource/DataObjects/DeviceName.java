package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class implements the getting and setting of the user
 * customisable device name on the device, using the EEPROM edit commands.
 */
public class DeviceName extends BaseDataObject implements IDataObject, IUpdatable {
    // state varables
    private IDeviceTranslator theDeviceTranslator = null;   // delivered into us
    private IStateMonitor theStateMonitor;                  // delivered into us

    /**
     * The same object id is used for the supported-oid check, for every argument check and for
     * change notifications.
     */
    private static final ObjectId kObjectId = DeviceID.kOid;

    /**
     * The same command is used for both the EEPROM read and the EEPROM write.
     */
    private static final String kUPSLinkCommand = "c";           // this command is sent to the device for the EEPROM edit
    /**
     * 8 is both the maximum accepted length and the width the value is padded to before it is
     * written.
     */
    private static final int kExpectedStringSize = 8;

    /**
     * We maintain an in-memory copy of this string
     */
    private String theCachedValue = null;
    /**
     * The name of this data object
     */
    private static final String kDataObjectName = "DeviceName";

    /**
     * @param stateMonitor providing communication with external layers
     * @param theDeviceTranslator allowing us to talk with the physical hw
     */
    public DeviceName(IStateMonitor stateMonitor, IDeviceTranslator theDeviceTranslator) {
        super();
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = stateMonitor;
        setDataObjectName(kDataObjectName);
        // add our oid to the list of supported ojects.
        addSupportedOid(kObjectId);
    }

    /**
     * Returns a value from an internal cache, whatever is is set to currently.
     * We do no communication with the physical UPS here.
     *
     * @param anOID Must be equal to the ObjectId value of this class
     * @param aField 0 returns the cached user string, 1 returns its availability;
     *  any other value gives an error result.
     * @return The internal cached user string, or its availability.
     * @throws NotInitializedException If we haven't ever been saved here
     */
    public GetResult getData(ObjectId anOID, int aField)
            throws InvalidObjectIdException, NotInitializedException {
        // We only know about one ObjectId.
        // That is, the one these fields give a response to.
        if ((anOID == null) || (!anOID.equals(kObjectId))) {
            // The id is checked before the field, so a wrong id always throws, even when the field
            // number is invalid.
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (aField) {
            case 0:
                if (theCachedValue != null) {
                    // we default to getting levle 0, cached value.
                    // We must make a copy here, as our client has the power to change this string object
                    result.setValue(new String(theCachedValue));
                } else {
                    // Field 0 throws until a successful set or update has filled the cache. Field
                    // 1 can still be used to test for this without an exception.
                    throw new NotInitializedException();
                }
                break;

            case 1:
                // availability of this object simply means we have a name.
                // We have a cached value.
                result.setValue(new Availability(theCachedValue != null));
                break;

            default:
                // An unknown field number is reported through the result rather than by an
                // exception.
                result.setError();
                break;
        }

        return result;
    }

    /**
     * Gets the data directly from the device.
     *
     * @return The current user string from the UPS EEPRom
     * @throws CommunicationException If we can't talk with the UPS
     * @throws InvalidObjectIdException If we're not going to recognise the command sent to us.
     */
    public GetResult getNonCachedData(ObjectId anOID)
            throws
            InvalidObjectIdException,
            CommunicationException {

        // We can only get this one object here.
        // That is, the one these fields give a response to.
        if ((anOID == null) || (!anOID.equals(kObjectId))) {
            // The same id check as getData, so a non-cached read can never be made for a foreign
            // object.
            throw new InvalidObjectIdException();
        }

        // The results we are going to return.
        GetResult result = new GetResult();
        // the string that will hold response from ups
        String raw = null;
        String response = null;

        // do the actual UPS communication here
        try {
            // Request the EEPROM edit get function
            raw = EepromEditDataObject.editGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        } catch (Exception e) {
            // something went wrong at the comms level, let the layers above know.
            throw new CommunicationException(e);
        }

        // extract the value we wanted from the string we received from the UPS.
        response = cleanResponse(raw);

        // check if its what we expect
        if (!validateResponse(response)) {
            // it was not what we expected!!!
            if (OEMDebug.OEM) {
                // The rejected reply is only logged when OEM debugging is on. Either way the
                // caller just gets an error result.
                OEMDebug.log("DeviceName unknown response " + response);
            }
            // The cache is not touched here. getNonCachedData never changes state, and updateData
            // is what decides whether to store the value.
            result.setError();
        } else {
            // it is as we expected. Its the user customisable DeviceName
            result.setValue(response);
        }

        // return what we found
        return result;
    }

    /**
     * Set the EEProm stored user customisable device name.
     * We only send it to the device if our cached copy differs from it.
     * If we don't have a cached copy of the string then we simply set what is sent.
     *
     * @param anOid The object id being used to request the set operation.
     * @param aValue The string value of the user string to set it to in the EEPROM if it's different to
     * our cached copy
     * @param aResult The result to set the success of this operation (or failure)
     * @throws InvalidObjectIdException If the object id is not ours
     * @throws CommunicationException When we can't talk to the UPS in some way
     * @throws InvalidValueException If we get an object we don't expect
     */
    public void setData(ObjectId anOid, Object aValue, SetResult aResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        // This should never happen.
        if ((anOid == null) || (!anOid.equals(kObjectId))) {
            throw new InvalidObjectIdException();
        }

        if (aValue == null) {
            // A non-String value is not caught here. It fails at the cast to String below with a
            // ClassCastException.
            throw new InvalidValueException();
        }
        if (aResult == null) {
            // This check runs before any formatting, so a null result holder never leads to device
            // traffic.
            throw new InvalidValueException();
        }


        // format the string adequately for the UPS device
        String aUserEditableValue = formatStringForDevice((String) aValue);

        // As a nicety, we don't send the set request if
        // we have a value in the cache which is the same as the one we've been told to send
        // But, if we don't have a cached value we simply send the one we got sent.
        if (!validateResponse(aUserEditableValue)) {                     // If the object sent into us is not within the bounds that we can use.
            // Rejects a formatted value longer than 8 characters. A null from the formatter is
            // rejected here too, before anything is sent to the device.
            throw new InvalidValueException();
        }

        // The cache holds the padded form that was last written. A shorter input that formats to
        // the same text can therefore still differ from the cache and be sent again.
        if ((theCachedValue != null) && (theCachedValue.equals(aUserEditableValue))) {
            // they're the same, we're done. No need communiocating with the ups.
            aResult.setSuccessful(true);
        } else {
            // a new value to set the EEPROM to
            // the string that will hold response from ups
            String raw = null;
            String response = null;

            // Any exception while padding, sending or cleaning the reply is rethrown as a
            // CommunicationException, so the caller sees a single failure type for the whole
            // exchange.
            try {
                // format string again for UPS device
                // 8 bytes for device name. Must pad pout with spaces (0x20) if shorter.
                while (aUserEditableValue.length() < kExpectedStringSize) {
                    // Pads with trailing spaces to exactly 8 characters, e.g. "UPS1" (4) becomes
                    // "UPS1" plus 4 spaces. A value longer than 8 never reaches here, because
                    // validation above rejects it.
                    aUserEditableValue = aUserEditableValue.concat(" ");
                }

                // Set the UPSs eeprom.
                raw = EepromEditDataObject.eepromEditSet(theDeviceTranslator, aUserEditableValue, kUPSLinkCommand);
                // extract data from the reply string from the UPS.
                response = cleanResponse(raw);
            } catch (Exception e) {
                // something went wrong at the comms level, let the layers above know.
                throw new CommunicationException(e);
            }

            // We only know what one reply to expect.
            if (response != null) {
                // The devices response to an eeprom edit is "OK" so we make sure we got that
                if (response.equals("OK")) {
                    // update our cache with the padded string we sent
                    theCachedValue = aUserEditableValue;
                    // Listeners are only notified once the device has replied "OK", so subscribers
                    // never see a name the EEPROM did not accept.
                    theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
                    aResult.setSuccessful(true);
                } else {
                    // A reply other than "OK" leaves the cache unchanged, so the next set with the
                    // same value is sent again.
                    aResult.setSuccessful(false);
                }
            } else {
                // A null cleaned reply is handled the same as a rejected write.
                aResult.setSuccessful(false);
            }
        }

    }

    /**
     * This simply grabs the data from the device and judges if it has
     * changed from our cached copy. If it has, it notifies any data
     * change listeners that the stored item has changed and sets the cached
     * string to the value received.
     *
     * @throws InvalidValueException If the value we received from the UPS is not a valid string
     */
    public void updateData() throws InvalidValueException {
        try {
            // This uses our own object id, so the InvalidObjectIdException branch below is not
            // expected to run.
            GetResult result = getNonCachedData(kObjectId);

            if (result.hasError()) {
                // The InvalidValueException thrown here is not caught by either handler below, so
                // it reaches the caller and the cache is left untouched.
                throw new InvalidValueException();
            }

            String stringGot = (String) result.getValue();
            // If the user string differes from our cached one
            // we have to update all subscribers.
            if (theCachedValue == null || !(theCachedValue.equals(stringGot))) {
                // our cached copy wasn't up to date. So now it is.
                theCachedValue = stringGot;
                // So that any data change subscribers know we changed...
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        } catch (CommunicationException ce) {
            // On a communication failure the cached name is kept, and only the device detection
            // status is published.
            DEBUG.Trace("DeviceName comm err");
            // we can't talk with the UPS. Lets externalise that fact.

            // Put our status up to externalise we can't find the UPS
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));

        } catch (InvalidObjectIdException ioe) {
            DEBUG.Trace("DeviceName invalid object id");
        }
    }

    /**
     * Returning this as true might make external layers actually ask
     * for our value instead of a cached copy.
     *
     * @return true.
     */
    public boolean isDynamic() {
        // This always returns true, whatever state the cache is in.
        return true;
    }

    /**
     * This method validates that the response from ups sent to us is as we expect.
     *
     * @param aResponse The string to check against
     */
    private boolean validateResponse(String aResponse) {
        // the we return (did it validate)
        boolean result = true;
        // DeviceName string (should) contain the users overwritable device
        // name which must not be greater than 8 characters
        if ((aResponse == null) || (aResponse.length() > kExpectedStringSize)) {
            // we don't know what this is
            result = false;
        }

        // An empty string passes this check, since only null and more than 8 characters are
        // refused.
        return result;
    }


}
