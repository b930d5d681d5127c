package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringNormal;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegisterData;

import java.util.Vector;

/**
 * This is the SiteWiringFault state. It raises the site wiring fault and
 * normal events from the abnormal condition register.
 */
public class SiteWiringFault extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    ///////////////////////////////////////////////////////////////////////////
    // private data members
    ///////////////////////////////////////////////////////////////////////////

    private IPowerSourceDataSource thePowerSourceDataSource;

    private static final ObjectId kFaultEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringFault.kOid;
    private static final ObjectId kNormalEventId = SiteWiringNormal.kOid;
    private static final ObjectId kAbnormalCondId = AbnormalConditionRegister.kOid;
    private static final String kDataObjectName = SiteWiringFault.class.getSimpleName();
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.SiteWiringFault.kOid;

    /**
     * Starts as no fault, so the first register showing a wiring fault raises the fault event,
     * while a normal register at startup raises nothing.
     */
    private Boolean theCachedValue = Boolean.FALSE;
    private Event theLastEvent = null;

    // **************************************************************************
    /**
     * Constructor.
     * 
     * @param aSinglePhasePowerSource the power source data source.
     */
    public SiteWiringFault(IPowerSourceDataSource aSinglePhasePowerSource)
    {
        thePowerSourceDataSource = aSinglePhasePowerSource;
        setDataObjectName( kDataObjectName );

        // add the supported object id to the list
        addSupportedOid(kObjectId);

        return;
    }                                                                   /* inline constructor */

    // **************************************************************************
    /**
     * This method returns the data value of an OID.
     * 
     * @param aOid The OID of the data to be returned.
     * @param aSelector The selector of the data to be returned (0 value, 1 availability).
     * @return The data value of the OID is returned.
     * @exception InvalidObjectIdException - raised if the OID is not supported.
     * @exception NotInitializedException - raised if the value is requested before it has been determined.
     */
    public GetResult getData(ObjectId aOid, int aSelector) throws InvalidObjectIdException, NotInitializedException
    {

        // retrieve the value if the OID is supported
        if (supportsOid(aOid))
        {
            GetResult oResult = new GetResult();

            switch (aSelector)
            {
            case 0:
                if (theCachedValue != null)
                {
                    oResult.setValue(theCachedValue);
                }
                else
                {
                    throw new NotInitializedException();
                }
                break;

            case 1:
                /* return the availability of the data */
                oResult.setValue((theCachedValue == null ? kNotAvailable : kAvailable));
                break;

            default:
                /* indicate that the selector is not supported */
                oResult.setError();
            }

            /* return the appropriate selector value */
            return (oResult);
        }
        else
        {
            if (M11Debug.Development)
            {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }

            throw new InvalidObjectIdException();
        }
    }                                                                   /* getData() */

    // **************************************************************************
    /**
     * This method is called by the Data Source when a data object's value has
     * changed.
     * 
     * @param aOid The OID of the value which has changed.
     * @param aNewValue The object containing the value which has changed.
     */
    public Vector dataChangeNotify(ObjectId aOid, Object aNewValue)
    {
        // setup the return value
        Vector oData = null;

        // A change of the abnormal condition register may raise or clear
        // the site wiring fault.

        if( (aNewValue != null) && kAbnormalCondId.equals(aOid) )
        {
            // Only Integer values are decoded; other types, or null, are ignored with no change in
            // state.
            if(aNewValue instanceof Integer)
            {
                AbnormalConditionRegisterData data = new AbnormalConditionRegisterData( ((Integer)aNewValue).intValue() );
       
                // now process this data
                if (theCachedValue)
                {
                    // process all of the changes. Return events if 
                    // they occurred.
                    oData = transitionFromFault( data );
                }
                else
                {
                    // process all of the changes. Return events if 
                    // they occurred.
                    oData = transitionFromNoFault( data );
                }
            }
        }

        return (oData);
    }     
    
    /**
     * Transition out of the no fault state when a site wiring fault is reported.
     */
    private Vector transitionFromNoFault( AbnormalConditionRegisterData aData )
    {
        Vector eventList = null;

        // Only a change of the fault bit raises events; repeated reports of the same condition
        // return null.
        if( aData.isSiteWiringFault() )
        {
            eventList = new Vector();
            // The event is built before undoLastEvent runs, but it is added after the undo entry
            // so that the list order is undo first, then new event.
            Event faultEvent = makeEvent(kFaultEventId);

            // undo the last event if necessary
            undoLastEvent(eventList, theLastEvent);

            // add the event to the list
            eventList.addElement(faultEvent);
           
            // cache the last event
            theLastEvent = faultEvent;
            
            // change state to fault condition
            theCachedValue = Boolean.TRUE;
        }
 
        return (eventList);
    }
    
    /**
     * Transition from the SiteWiringFault State
     */
    private Vector transitionFromFault( AbnormalConditionRegisterData aData )
    {
        Vector eventList = null;

        // The fault clears only when the register stops reporting the wiring fault; the normal
        // event then replaces the fault event.
        if( !aData.isSiteWiringFault() )
        {
            eventList = new Vector();
            Event normalEvent = makeEvent(kNormalEventId);

            // undo last event if necessary
            undoLastEvent(eventList, theLastEvent);

            // Add the last event
            eventList.addElement(normalEvent);

            // cache the last event
            theLastEvent = normalEvent;
            
            // change state to no fault condition
            theCachedValue = Boolean.FALSE;
        }

        return (eventList);
    }


}/* class SiteWiringFault() */
