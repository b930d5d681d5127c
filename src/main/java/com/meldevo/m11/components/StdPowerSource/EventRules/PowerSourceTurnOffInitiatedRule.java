package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending;

/**
 * This class raises & clears PowerSourceTurnOffInitiated
 * based on the PowerSourceTurnOffPending value.
 */
public class PowerSourceTurnOffInitiatedRule implements IEventRule {

   /**
    * String used to output a message when turnOffInitiated is activated
    */
   private static final String kTurnOffInitiatedMsg = "PowerSourceTurnOffInitiatedFlexEvent";

   /**
    * Event object identifier
    */
   private static final ObjectId kTurnOffInitiatedOid = PowerSourceTurnOffInitiated.kOid;

   /**
    * The reference to the data source
    */
   protected IDataSource theDataSource;

   /**
    * The reference to the FlexEventGenerator
    */
   protected FlexEventGenerator theFlexEventGenerator;

   /**
    * turnOffInitiated indicator
    */
   private boolean thePSTurnOffInitiatedFlag;

   /**
    * Rule Constructor
    * @param pDataSource The reference to the data source
    * @param pEventGenerator The reference to the event generator
    */
   public PowerSourceTurnOffInitiatedRule(IDataSource pDataSource, FlexEventGenerator pEventGenerator) {
      theDataSource = pDataSource;
      theFlexEventGenerator = pEventGenerator;
      // The flag mirrors whether the active event has been posted, so the inactive event is only
      // posted after an active one.
      thePSTurnOffInitiatedFlag = false;
   }

   /**
    * Event Rule logic for generating the TurnOffInitiated event
    * based on the PowerSourceTurnOffPending boolean value
    */
   public void execute() {
      try {
         GetResult aGetResult = theDataSource.get(PowerSourceTurnOffPending.kOid);
         Object aNewValue = aGetResult.getValue();

         if ( aNewValue instanceof Boolean ) {
            Boolean aTurnOffPending = (Boolean)aNewValue;
            // Only the transitions false to true and true to false post; repeated values and
            // non-Boolean values post nothing.
            if (!thePSTurnOffInitiatedFlag) {
               // generate turnOffInitiated when turnOffPending becomes true
               if ( aTurnOffPending.equals( Boolean.TRUE) ) {
                   if (M11Debug.Development)
                       M11Debug.log("PowerSource Turn Off Initiated true");
                  Event anActiveEvent = new Event(
                     kTurnOffInitiatedOid, true,
                     new EventMessageFormatter(kTurnOffInitiatedMsg));
                  theFlexEventGenerator.postEvent(anActiveEvent);
                  thePSTurnOffInitiatedFlag = true;
               }
            } else {
               // clear turnOffInitiated when turnOffPending becomes false
               if ( aTurnOffPending.equals( Boolean.FALSE) ) {
                   if (M11Debug.Development)
                       M11Debug.log("PowerSource Turn Off Initiated false");
                  Event anInActiveEvent = new Event(kTurnOffInitiatedOid, false);
                  theFlexEventGenerator.postEvent(anInActiveEvent);
                  thePSTurnOffInitiatedFlag = false;
               }
            }
         }
      } catch (Exception e) {
            if (M11Debug.Verbose){
                M11Debug.log( e.toString() );
            }
      }
   }
}
