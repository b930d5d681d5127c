/*
 * Reacts to a change of the output voltage selection by producing a ResetEepromSettings event for
 * the state machine. dataChangeNotify checks the changed OID with isSupportedOid. It then hands
 * the previous event and the same Vector to undoLastEvent before appending the new event. The new
 * event is kept in theLastEvent for the next change.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.ds.events.internalEvents.powerSource.ResetEepromSettings;

import java.util.Vector;

public class ResetEepromValues extends BaseDataObject implements IDataObject, IStateDataObject
{
	private static final ObjectId kResetEepromValuesEventId = ResetEepromSettings.kOid;
	
    private static final String kDataObjectName = "ResetEepromValues";
    
    /**
     * Holds the event from the latest matching change and is replaced each time a new one is made.
     */
    private Event theLastEvent;
    
    public ResetEepromValues()
    {
        super();
        setDataObjectName(kDataObjectName);
    }

    /**
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject#dataChangeNotify(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    public Vector dataChangeNotify(ObjectId id, Object value)
    {        
        // Throw a ResetEepromSettings event 
        Vector eventsToThrow = new Vector();
        if(isSupportedOid(id)){
            // theLastEvent is null only until the first matching change, so the first call skips
            // the undo step.
            if(theLastEvent != null)
                undoLastEvent(eventsToThrow,theLastEvent);
                
            Event event = makeEvent(kResetEepromValuesEventId);
            eventsToThrow.add(event);
            // remember just thrown event
            theLastEvent = event;
        }
        
        // Any other OID, including null, gives an empty Vector rather than null.
        return(eventsToThrow);
    }

    private boolean isSupportedOid(ObjectId id)
    {
        boolean result = false;
    	if(id != null){
    	    if(id.equals(com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid))
    	        result = true;
    	}
        return result;
    }
    
}
