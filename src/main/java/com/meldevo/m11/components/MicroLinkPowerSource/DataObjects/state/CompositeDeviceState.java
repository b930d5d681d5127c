/*
 * Serves the UPS device state as a list of integer state codes, built again on each read from the
 * registered IUPSStatus data model. getData accepts only the DeviceState object id and calls
 * getStateVector for both the value and the availability properties. getStateVector starts from
 * the provider's state list and appends the bad battery, overload, smart boost and smart trim
 * codes when the provider's condition list contains them.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing;
import com.meldevo.m11.ds.powersource.state.Overload;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns a list of Integers representing the current UPS state.
 */
public class CompositeDeviceState extends BaseStateDataObject implements IReadableDataObject,
                                               IStateDataObject {

    public CompositeDeviceState( IPowerSourceDataSource aPowerSource) {

        thePowerSource = aPowerSource;
        setDataObjectName( kDataObjectName);
        addSupportedOid( kObjectId);
    }


    /**
     * Property 0 returns the built list, 1 reports availability, 3 returns a formatter, and any
     * other id yields an error result. A failure while building the list is logged and reported as
     * NotInitializedException, the same way as a null list.
     */
    @Override
    public GetResult getData( ObjectId aOid, int aPropertyId  ) throws InvalidObjectIdException,
                                                                       NotInitializedException {


        if (!supportsOid( aOid )) {

            if (M11Debug.Development) M11Debug.log("DeviceState invalid oid exception");

            throw new InvalidObjectIdException();
        }


        GetResult result = new GetResult();

        Vector deviceState = null;

        switch (aPropertyId) {

        case 0: // value

            deviceState = null;

            if (kObjectId.equals(aOid)) {
                try{
                    deviceState = getStateVector();
                }
                catch (Exception e)
                {
                    theLogger.error("getStateVector() - exception: ", e);
                    deviceState = null;
                }
            }

            if (deviceState == null) {
                throw new NotInitializedException();                    
            }
            else
                result.setValue(deviceState);

            break;



        case 1: // availability

            deviceState = null;

            // Availability calls getStateVector without a try block, so an exception there reaches
            // the caller. An empty list still counts as available, since only null is reported as
            // not available.
            if (kObjectId.equals(aOid)) {
                deviceState = getStateVector();
            }


            if (deviceState == null) {
                result.setValue( kNotAvailable);
            }
            else
                result.setValue( kAvailable);

            break;

        case 3: // printable value

            if (kObjectId.equals(aOid)) {

                result.setValue( new TranslatingFormatter(this));
                
            }
            else
            {
                result.setError();
            }

            break;


        default:
            result.setError();
            break;

        }

        return result;
    }




    /**
     * Always returns null; the state list is built on each value or availability read rather than
     * updated from data-change notifications.
     */
    public Vector dataChangeNotify( ObjectId aOid, Object aValue) {

        return null;
    }



    /**
     * Builds the state list from the UPS status data model and adds the
     * matching condition states; empty when no data model is registered.
     */
    private Vector<Integer> getStateVector() {
        IUPSStatus aUpsStatusProvider = DataModelRegistry.getDataModel(IUPSStatus.class);
        Vector<Integer> returnValue = new Vector<Integer>(0);

        if (aUpsStatusProvider != null)
        {
            returnValue = aUpsStatusProvider.getStateVector();

            // Condition codes map to the same numbers in the state list: 4 bad battery, 3
            // overload, 7 boost, 8 trim. Codes are appended in the order checked here, so provider
            // states [1] with conditions [3, 8] give [1, 3, 8].
            if (aUpsStatusProvider.getConditionVector().contains( 4)) {
                returnValue.add( kBadBatteryState);
            }
            
            if (aUpsStatusProvider.getConditionVector().contains( 3)) {
                returnValue.add( kOverloadState);
            }
            
            if (aUpsStatusProvider.getConditionVector().contains( 7)) {
                returnValue.add( kSmartBoostState);
            }
            
            if (aUpsStatusProvider.getConditionVector().contains( 8)) {
                returnValue.add( kSmartTrimState);
            }

        }
            
        
        
        return returnValue;
    }


    private IPowerSourceDataSource thePowerSource;
    private StatusRegisterData theCachedStatusRegister = new StatusRegisterData();
    private int theCachedMode;
    private int theCachedBypassState = 2;

    private static final Logger theLogger = LogManager.getLogger(CompositeDeviceState.class);

    private static final String kDataObjectName = "DeviceState";

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.DeviceState.kOid;

    private static final ObjectId kOverloadId = Overload.kOid;
    private static final ObjectId kBadBatteryId = BatteryNeedsReplacing.kOid;
    /**
     * State codes for the returned list; getStateVector appends only the overload, smart trim,
     * smart boost and bad battery codes, and the rest come from the provider.
     */
    private static final Integer kOverloadState = 3;
    private static final Integer kOnLineState = 1;
    private static final Integer kSmartTrimState = 8;
    private static final Integer kSmartBoostState = 7;
    private static final Integer kBadBatteryState = 4;
    private static final Integer kBatteryDischargedState = 6;
    private static final Integer kCalibratingState = 9;
    private static final Integer kOnBatteryState = 2;
    private static final Integer kLowBatteryState = 5;
    private static final Integer kNoState = 0;
    private static final Integer kBypassFaultState = 19;
    private static final Integer kBypassSoftwareState = 21;
    private static final Integer kBypassMaintenanceState = 20;
    private static final Integer kInternalFaultState = 24;
    private static final Integer kFailureBypassState = 25;
    private static final Integer kUnknownState = 23;
    private static final Integer kInitializingState = 22;
    



    private static final int kBypassFault = 3;


}
