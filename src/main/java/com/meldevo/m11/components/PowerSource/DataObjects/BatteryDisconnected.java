/*
 * Derives a battery-disconnected flag from a bit in the fault-conditions register and raises
 * disconnect or reconnect events when that bit changes. dataChangeNotify compares each non-null
 * register value with the cached one before storing it. getData returns the flag from the cache
 * and throws NotInitializedException until a first value has been cached. BatteryVoltage reads
 * this object's OID through the data source to decide whether to query the device.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;

import java.util.Vector;

public class BatteryDisconnected
    extends BaseDataObject
    implements IDataObject, IStateDataObject {
  private IPowerSourceDataSource thePowerSourceDataSource;
  private Integer theCachedValue = null;
  private Event theLastEvent = null;
  /**
   * Written fully qualified because the simple name BatteryDisconnected refers to this class
   * itself.
   */
  private final static ObjectId kDisconnectEventId =
      com.meldevo.m11.ds.events.flexEvents.powerSource.battery.
      BatteryDisconnected.kOid;
  private final static ObjectId kReconnectEventId =
      BatteryReconnected.kOid;
  /**
   * Example: flags 0x0021 have the 0x0020 bit set and read as disconnected, while 0x0001 does not.
   */
  private final static int kBatteryDisconnectedMask = 0x0020;
  private final static String kDataObjectName = "BatteryDisconnected";
  private final static ObjectId kObjectId =
      com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;

  public BatteryDisconnected(IPowerSourceDataSource dataSource) {
    thePowerSourceDataSource = dataSource;

    setDataObjectName(kDataObjectName);
    addSupportedOid(kObjectId);

    return;
  }

  public GetResult getData(ObjectId objectId, int attribute) throws
      InvalidObjectIdException, NotInitializedException {
    if (objectId == null || objectId.equals(kObjectId) == false) {
      throw new InvalidObjectIdException();
    }

    GetResult result = new GetResult();
    switch (attribute) {
      case 0: // value
        if (theCachedValue != null) {
          // The flag is derived from the cached raw register on each call.
          result.setValue(new Boolean(isBatteryDisconnected(theCachedValue)));
        }
        else {
          throw new NotInitializedException();
        }
        break;
      case 1: // availability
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
    if (objectId != null &&
        objectId.equals(com.meldevo.m11.ds.powersource.device.FaultConditions.
                        kOid)) {
      // A null report raises no event and leaves the cached value unchanged.
      if (object != null) {
        Integer value = (Integer) object;
        // A disconnect event needs the bit set now and clear or unknown before, so a first report
        // with the bit set raises it; a reconnect event needs a cached value with the bit set, so
        // a first clear report raises nothing.
        if (isBatteryDisconnected(value) &&
            (theCachedValue == null ||
             isBatteryDisconnected(theCachedValue) == false)) {
          // undoLastEvent receives the previous event before the new one is appended to the same
          // list.
          undoLastEvent(eventList, theLastEvent);
          event = makeEvent(kDisconnectEventId);
          eventList.addElement(event);
          theLastEvent = event;
        }
        else if (isBatteryDisconnected(value) == false &&
                 theCachedValue != null &&
                 isBatteryDisconnected(theCachedValue)) {
          undoLastEvent(eventList, theLastEvent);
          event = makeEvent(kReconnectEventId);
          eventList.addElement(event);
          theLastEvent = event;
        }
        // Stored only after both comparisons, so they see the previous value.
        theCachedValue = value;
      }
    }

    return eventList;

  }

  private boolean isBatteryDisconnected(Integer flags) {
    boolean result = (flags.intValue() & kBatteryDisconnectedMask) ==
        kBatteryDisconnectedMask;
    return result;
  }

}
