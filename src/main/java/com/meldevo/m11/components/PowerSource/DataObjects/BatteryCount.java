/*
 * Combines the reported numbers of connected and bad battery packs into one total and raises
 * install, remove or cable-signal events when either count changes. dataChangeNotify sends each
 * count to processCountChange before overwriting that count's cache, so the event choice is based
 * on the totals from before the change. getData returns the total for the battery count OID and,
 * for the Smart Cell OID, a boolean that is true when the total is zero. Both answers need both
 * counts cached.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryInstalled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.CheckSmartCellSignal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SmartCellSignalReturned;
import com.meldevo.m11.ds.powersource.battery.SmartCellStatus;

import java.util.Vector;

public class BatteryCount
    extends BaseDataObject
    implements IDataObject, IStateDataObject {
  private IPowerSourceDataSource thePowerSourceDataSource;
  /**
   * Last connected-pack count; values and events both need this and the bad count to be non-null.
   */
  private Integer theCachedConnectedValue = null;
  private Integer theCachedBadValue = null;
  /**
   * Shared by both counts, so a change in either one replaces the event raised by the other.
   */
  private Event theLastEvent = null;
  private final static ObjectId kNumBatteriesId =
      com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks.kOid;
  private final static ObjectId kNumBadBatteriesId =
      com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteryPacks.kOid;
  private final static ObjectId kBatteryInstalledEventId =
      BatteryInstalled.kOid;
  private final static ObjectId kBatteryRemovedEventId = BatteryRemoved.kOid;
  private final static ObjectId kCheckCableEventId = CheckSmartCellSignal.kOid;
  private final static ObjectId kCableOkEventId = SmartCellSignalReturned.kOid;
  private final static String kDataObjectName = "BatteryCount";

  private final static ObjectId kObjectId =
      com.meldevo.m11.ds.powersource.battery.BatteryCount.kOid;

  private final static ObjectId kSmartCellId = SmartCellStatus.kOid;

  public BatteryCount(IPowerSourceDataSource dataSource) {
    thePowerSourceDataSource = dataSource;

    setDataObjectName(kDataObjectName);

    addSupportedOid(kObjectId);

    // Registering a second OID lets getData serve Smart Cell queries from the same two counts.
    addSupportedOid(kSmartCellId);

    return;
  }

  public GetResult getData(ObjectId objectId, int attribute) throws
      InvalidObjectIdException, NotInitializedException {
    if (objectId == null || (objectId.equals(kObjectId) == false &&
        // also accept the Smart Cell OID
        objectId.equals(kSmartCellId) == false)) {
      throw new InvalidObjectIdException();
    }

    GetResult result = new GetResult();
    switch (attribute) {
      case 0: // value
        if (theCachedConnectedValue != null && theCachedBadValue != null) {
          // Smart Cell value is true when no batteries are counted
          if(objectId.equals(kObjectId)) {
              // Example: 2 connected and 1 bad gives a count of 3.
              result.setValue(new Integer(theCachedConnectedValue.intValue() +
            	      theCachedBadValue.intValue()));
          }
          else
          {
              // Same sum as above: with 0 connected and 0 bad this is true, and any counted pack
              // makes it false.
              result.setValue(new Boolean((theCachedConnectedValue.intValue() +
            	      theCachedBadValue.intValue()) == 0));
          }
        }
        else {
          throw new NotInitializedException();
        }
        break;
      case 1: // availability
        result.setValue(new Availability(theCachedConnectedValue != null &&
                                         theCachedBadValue != null));
        break;
      case 3: // formatter
        result.setValue(new NumberFormatter(kDataObjectName, 3, 0));
        break;
      default:
        result.setError();
    }
    return result;
  }

  public Vector dataChangeNotify(ObjectId objectId, Object object) {
    Vector eventList = new Vector();
    if (objectId != null) {
      if (objectId.equals(kNumBatteriesId)) {
        // The old cached value is passed in, and the cache is overwritten only afterwards because
        // processCountChange reads both caches as the previous state.
        eventList.addAll(processCountChange( (Integer) object,
                                            theCachedConnectedValue));
        // need to set this to the new value
        theCachedConnectedValue = (Integer) object;
      }
      else
      {
          if (objectId.equals(kNumBadBatteriesId)) {
              // The bad count goes through the same comparison; the parameter names say connected
              // but apply to either count.
              eventList.addAll(processCountChange( (Integer) object,
                                                  theCachedBadValue));    
              theCachedBadValue = (Integer) object;      
        }
      }
    }
    return eventList;
  }

  private Vector processCountChange(Integer newCountConnected, Integer oldCountConnected) {
    Vector eventList = new Vector();

    // need values for all counts for this to be valid
    if (newCountConnected != null && theCachedConnectedValue != null &&
        theCachedBadValue != null) {
      Event event = null;
      ObjectId eventId = null;
      if (newCountConnected.intValue() > oldCountConnected.intValue()) {
        // SmartCellSignalReturned or BatteryInstalled
    	  if ((theCachedConnectedValue.intValue() + theCachedBadValue.intValue()) == 0) {
              eventId = kCableOkEventId;   		  
          }
          else
          {
              eventId = kBatteryInstalledEventId;
          }
      }
      else if (newCountConnected.intValue() < oldCountConnected.intValue()) {
        // CheckSmartCellSignal or BatteryRemoved
        if ((theCachedConnectedValue.intValue() + theCachedBadValue.intValue()) == 1) {
            eventId = kCheckCableEventId;
        }
        else {
            eventId = kBatteryRemovedEventId;
        }
              	  
      }
      // An unchanged count leaves eventId null, so no event is raised and theLastEvent keeps the
      // event from the last change.
      if (eventId != null) {
        undoLastEvent(eventList, theLastEvent);
        event = makeEvent(eventId);
        eventList.addElement(event);
        theLastEvent = event;

      }
    }
    return eventList;
  }
}
