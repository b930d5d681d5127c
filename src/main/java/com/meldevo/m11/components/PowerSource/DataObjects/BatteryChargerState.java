/*
 * Tracks the battery-charger fault bit of the trip register and exposes it as a boolean. The state
 * monitor passes each register value to dataChangeNotify, which returns a fault or normal event
 * only when the masked bit changes and then caches the raw value. getData answers from that cache,
 * so it throws NotInitializedException until a non-null register value has been cached.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerNormal;

import java.util.Vector;

public class BatteryChargerState
    extends BaseDataObject
    implements IDataObject, IStateDataObject {
  private IPowerSourceDataSource thePowerSourceDataSource;
  private Integer theCachedValue = null;
  /**
   * Most recently emitted event, passed to undoLastEvent ahead of each new transition event; null
   * until the first transition.
   */
  private Event theLastEvent = null;
  private final static ObjectId kFaultEventId = BatteryChargerFailure.kOid;
  private final static ObjectId kNormalEventId = BatteryChargerNormal.kOid;
  /**
   * Bit tested in the trip register: for example 0x0024 & 0x0020 equals the mask, so that value
   * reads as a fault, while 0x0004 & 0x0020 is 0 and reads as no fault.
   */
  private final static int kBatteryChargerFaultMask = 0x0020;
  private final static String kDataObjectName = "BatteryChargerState";
  /**
   * The only OID getData answers for; dataChangeNotify listens to the trip register OID instead.
   */
  private final static ObjectId kObjectId =
      com.meldevo.m11.ds.powersource.device.BatteryChargerFailure.kOid;

  public BatteryChargerState(IPowerSourceDataSource dataSource) {
    thePowerSourceDataSource = dataSource;

    setDataObjectName(kDataObjectName);
    addSupportedOid(kObjectId);

    return;
  }

  public GetResult getData(ObjectId objectId, int attribute) throws
      InvalidObjectIdException, NotInitializedException {
    // Every other OID, including null, is rejected rather than answered.
    if (objectId == null || objectId.equals(kObjectId) == false) {
      throw new InvalidObjectIdException();
    }

    GetResult result = new GetResult();
    switch (attribute) {
      case 0: // value
        // The boolean is derived from the cached raw register on each call rather than stored.
        if (theCachedValue != null) {
          result.setValue(new Boolean(isBatteryChargerFault(theCachedValue)));
        }
        else {
          throw new NotInitializedException();
        }
        break;
      case 1: // availability
        // Availability only reflects whether a register value is currently cached.
        result.setValue(new Availability(theCachedValue != null));
        break;
      default:
        result.setError();
    }
    return result;
  }

  public Vector dataChangeNotify(ObjectId objectId, Object object) {
    Vector eventList = new Vector();
    Event event = null;
    if (objectId != null && objectId.equals(
        com.meldevo.m11.ds.powersource.device.TripRegister.kOid)) {
      Integer value = (Integer) object;
      if (value != null) {
        // A fault event needs the bit set now and clear or unknown before, so a first report with
        // the bit set raises a fault, while a first report with it clear raises nothing because
        // the normal branch requires a cached value.
        if (isBatteryChargerFault(value) &&
            (theCachedValue == null ||
             isBatteryChargerFault(theCachedValue) == false)) {
          // The previous event goes to undoLastEvent before the new one is appended, so anything
          // it adds to the list comes ahead of the new event.
          undoLastEvent(eventList, theLastEvent);
          event = makeEvent(kFaultEventId);
          eventList.addElement(event);
          theLastEvent = event;
        }
        else if (isBatteryChargerFault(value) == false &&
                 theCachedValue != null &&
                 isBatteryChargerFault(theCachedValue)) {
          undoLastEvent(eventList, theLastEvent);
          event = makeEvent(kNormalEventId);
          eventList.addElement(event);
          theLastEvent = event;
        }
      }
      // Cached even when null, so a null report makes the object unavailable again and the next
      // report with the bit set counts as a fresh fault.
      theCachedValue = value;
    }

    return eventList;

  }

  private boolean isBatteryChargerFault(Integer value) {
    boolean result = (value.intValue() & kBatteryChargerFaultMask) ==
        kBatteryChargerFaultMask;
    return result;
  }

}
