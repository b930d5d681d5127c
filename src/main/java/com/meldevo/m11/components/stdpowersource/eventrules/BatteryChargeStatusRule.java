package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This rules checks if the UPS battery status is low or not. So depending on
 * the UPS battery state new flex event can be raised. <br>
 * <br>
 * 
 */
public class BatteryChargeStatusRule implements IEventRule {

  private static final Logger logger = LogManager.getLogger(BatteryChargeStatusRule.class);

  /*
   * Custom Flex Event messages
   */
  private static final String kBatteryDischargedMsg = "BatteryDischargedFlexEvent";
  private static final String kBatteryChargeInRangeMsg = "BatteryChargeInRangeFlexEvent";

  protected IDataSource theDataSource;
  protected FlexEventGenerator theFlexEventGenerator;
  private ObjectId theLastEvent;

  /**
   * This object provides event management for the power source component. It
   * receives information from the Power Source Data Source and uses that information
   * to transmit Flex Events to the clients of the Power Source Component.
   *
   * @param aDataSource An object representing the data source from which MeasureUps can get
   *     information about the running UPS (IUPSDataSource)
   * @param aFlexEventGenerator An object to which the class will send events. The component uses
   *     this to send PowerSource FE Events to the system
   */
  public BatteryChargeStatusRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator) {

    this.theDataSource = aDataSource;
    this.theFlexEventGenerator = aFlexEventGenerator;
    // Starting from charge-in-range means no event is posted until the battery is first reported
    // low.
    this.theLastEvent = Battery.BatteryChargeInRange.getObjectId();
  }

  /**
   * To define the logic to be followed by the information obtained from data sources to determine
   * the UPS battery state and generate event based on UPS battery state values. <br>
   * <br>
   * UPS Battery state is determined by two data sources: BatteryChargeStatus and OutputState.
   * UPS battery state is in following combination with data source values: <br>
   * <br>
   * BatteryLowNotice => BatteryChargeStatus = 2 (low) && OutputState = 1 (normal) <br>
   * ChargeInRange => BatteryChargeStatus = 1 && OutputState = 1 (normal) <br>
   * <br>
   * Based on the battery state, apporpriate event is taken from Event object and send to the
   * callback for posting the event.
   */
  @Override
  public synchronized void execute() {

    try {

      /*
       * Get the objects that I want to check
       */
      GetResult BatteryChargeStatus =
          theDataSource.get(com.meldevo.m11.ds.powersource.Battery.BatteryChargeStatus.getObjectId());
      GetResult outputState = theDataSource.get(Output.OutputState.getObjectId());

      Object rawBatteryChargeStatus = BatteryChargeStatus.getValue();
      Object rawOutputState = outputState.getValue();

      /* Make sure that the values we got from the UPS are integers */
      if (rawBatteryChargeStatus instanceof Integer && rawOutputState instanceof Integer) {

        int batteryChargeStatus = ((Integer) rawBatteryChargeStatus).intValue();
        int uPSOutputState = ((Integer) rawOutputState).intValue();

        /* Choose the event and send it */
        ObjectId newEventObjectId = null;
        String newEvent = null;
        boolean lowBattery = false;

        /* Now generate the event corresponding to this ups battery state */
        String status = null;
        // Only status 1 or 2 with output state 1 yields an event. Every other combination keeps
        // the last event as it is.
        switch (batteryChargeStatus) {
          /* Battery is discharged if battery is low and ups output state is online */
          case 2:
            if (uPSOutputState == 1) {
              logger.debug("BATTERY DISCHARGED - low_batery = true online");
              newEventObjectId = Battery.BatteryDischarged.getObjectId();
              newEvent = kBatteryDischargedMsg;
              status = Battery.BatteryDischarged.getEventId();
            }
            break;
          /* Battery is normal again if battery charge in range and ups output state is online */
          case 1:
            if (uPSOutputState == 1) {
              logger.debug("BATTERY CHARGE IN RANGE - low_batery = false online");
              newEventObjectId = Battery.BatteryChargeInRange.getObjectId();
              newEvent = kBatteryChargeInRangeMsg;
              // This flag is true for the in-range event and false for the discharged event. It is
              // the value passed to DetailedEvent below.
              lowBattery = true;
              status = Battery.BatteryChargeInRange.getEventId();
            }
            break;
        }

        /* If there is no event we must return */
        if (newEventObjectId == null) {
          return;
        }

        /* Not interested in sending the same state again. */
        if (theLastEvent.equals(newEventObjectId)) {
          return;
        }

        /* Generate a reset for the old event */
        theFlexEventGenerator.postEvent(new Event(theLastEvent, false));

        /* Generate the new event */
        theFlexEventGenerator.postEvent(
            new DetailedEvent(
                newEventObjectId,
                true,
                new EventMessageFormatter(newEvent),
                lowBattery,
                status));

        theLastEvent = newEventObjectId;
      }
    } catch (Exception anException) {
      /*
       * Don't care if this doesn't work. It will simply not post an event. This will also help if
       * the Battery is not present, or if for some reason it fails...
       */
      logger.warn(anException);
    }
  }
}
