/*
 * Handles the PowerRestored utility-line event from one power source. An active event clears the
 * unit's on-battery and low-battery flags in theState. If the unit was flagged as powered off, as
 * PowerOffInputEventRule does, that flag is cleared too and a per-unit PowerRestored event naming
 * the unit's host is dispatched. Inactive events are ignored.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerRestoredInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final Logger logger = LogManager.getLogger(PowerRestoredInputEventRule.class); 
  private static final String kPowerOnEventMsg = "PowerOnFlexEvent";

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<ObjectId> getConsumedEvents() {
    Vector kv = new Vector();
    kv.add(UtilityLineStatus.PowerRestored.getObjectId());
    return kv.iterator();
  }

  @Override
  public void update(Event evt, int ups_index) {
    if (evt.isActive()){
    	logger.info("PowerRestoredInputEventRule: got an update from PS " + ups_index);
      theState.setOnBattery(ups_index, false);
  		theState.setLowBattery(ups_index, false);
  		// clear the power off event as well
  		if (theState.getPowerOff()[ups_index]) {
  			theState.setPowerOff(ups_index, false);
 				try {
					InetAddress address = (InetAddress)theManager.dataBusGet(ups_index,TCPIPCommunication.IpAddress.getObjectId());
            theManager.dispatchEvent(
                new DetailedEvent(UtilityLineStatus.PowerRestored.getObjectId(),true,
                            new SinglePowerFormatter(kPowerOnEventMsg,HostNameLookUpTable.getInstance().lookUp(address)),true,
                            UtilityLineStatus.PowerRestored.getEventId())); 
				} catch (InvalidObjectIdException ex) { /* received unknown oid */
	 					// The power-off flag was already cleared above. A failed address lookup
	 					// loses the host-named event, but the state change still stands.
	 					logger.error("unable to get address for UPS:"+ups_index);
					}
  		}
    }
  }
}
