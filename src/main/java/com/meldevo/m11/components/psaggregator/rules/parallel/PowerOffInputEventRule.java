/*
 * Handles the PowerOff utility-line event from one power source. When the event arrives active,
 * the unit is flagged as powered off in theState. A per-unit PowerOff event naming the unit's host
 * is then dispatched, and the TurnOffUpsStarting shutdown event is cleared.
 * PowerRestoredInputEventRule checks the same flag through getPowerOff to decide whether to
 * announce power back on. Inactive events are ignored.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerOffInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final Logger logger = LogManager.getLogger(PowerOffInputEventRule.class);
	private static final ObjectId kTurnOffUpsStartingEventOid = ShutdownEvents.TurnOffUpsStarting.getObjectId();
  private static final String kPowerOffEventMsg = "PowerOffFlexEvent";

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<ObjectId> getConsumedEvents() {
    Vector kv = new Vector();
    kv.add(UtilityLineStatus.PowerOff.getObjectId());
    return kv.iterator();
  }

  @Override
  public void update(Event event, int ups_index) {

    if (event.isActive()){
      logger.info("PowerOffInputEventRule: got an update from PS "+ups_index);

      // mark the power source as powered off
      theState.setPowerOff(ups_index, true);
			
				// The flag is set before this block, so it stays set even if the lookup or a
				// dispatch throws. Any exception is logged, and the dispatches that had not yet
				// run are skipped.
				try {
					InetAddress address = (InetAddress)theManager.dataBusGet(ups_index,TCPIPCommunication.IpAddress.getObjectId());
          theManager.dispatchEvent(
              new DetailedEvent(UtilityLineStatus.PowerOff.getObjectId(),true,
                  new SinglePowerFormatter(kPowerOffEventMsg,HostNameLookUpTable.getInstance().lookUp(address)),false,
                  UtilityLineStatus.PowerOff.getEventId()));          
					// Sent with active false, which clears TurnOffUpsStarting only after the
					// PowerOff event has gone out.
					theManager.dispatchEvent(new Event(kTurnOffUpsStartingEventOid, false));
				} catch (Exception ex) {
					logger.error("Failed to get localhost IP ",ex);
				}
			}
  }
}
