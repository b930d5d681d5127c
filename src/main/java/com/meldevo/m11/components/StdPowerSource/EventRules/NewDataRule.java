/*
 * Posts an internal new-power-source-data event on every execute call, without reading from the
 * data source or keeping state between calls.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.NewPowerSourceData;

public class NewDataRule implements IEventRule
{

    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    private ObjectId theLastEvent;

    private static final String kNewDataMsg = "NewDataEvent";
    private static final String kNewDataCanceledMsg = "NewDataEvent";
      
    public NewDataRule ( IDataSource aDataSource, 
                         FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
    }

    public void execute ()
    {
        try
        {
            // Uses the single-argument Event constructor; a failed post is logged, and the next
            // call simply posts again.
            theFlexEventGenerator.postEvent( 
                new Event( NewPowerSourceData.kOid ) );
        }
        catch( Exception e )
        {
            DEBUG.Log( "StdPowerSource", e.toString() );
        }
    }
}
