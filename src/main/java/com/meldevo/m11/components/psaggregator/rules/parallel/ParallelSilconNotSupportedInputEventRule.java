/*
 * Reacts to the internal ParallelSilconNotSupported event from one power source in two ways. It
 * publishes the matching Communication event with a message naming the unit's host, and it marks
 * the unit's power source as off in theState. ParallelRedundancyLostFiringLogicRule negates
 * getPowerSourceOff when it builds status_ok, so a unit flagged here no longer counts toward spare
 * units. Inactive events are ignored.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.CannotCommunicateFormatter;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParallelSilconNotSupportedInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final ObjectId kInputOid = OperationalEvents.ParallelSilconNotSupported.getObjectId();
  private static final ObjectId kNotSupportedOid = Communication.ParallelSilconNotSupported.getObjectId();
  private static final Logger logger = LogManager.getLogger(ParallelSilconNotSupportedInputEventRule.class);
  private static final String kNotSupportedMsg = "ParallelSilconNotSupportedFlexEvent";

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<ObjectId> getConsumedEvents() {
    Vector kv = new Vector();
    kv.add(kInputOid);
    return kv.iterator();
  }

  @Override
  public void update(Event evt, int ups_index) {

    if (evt.isActive()) {
      logger.info("ParallelSilconNotSupportedInputEventRule: got an update from PS "+ups_index);

      try {
        // Reads the unit's IP address from the data bus by index. HostNameLookUpTable turns it
        // into the host name used by the CannotCommunicateFormatter message.
        InetAddress address = (InetAddress)theManager.dataBusGet(ups_index,TCPIPCommunication.IpAddress.getObjectId());
        theManager.dispatchEvent(new DetailedEvent(kNotSupportedOid,true, 
            new CannotCommunicateFormatter(kNotSupportedMsg,HostNameLookUpTable.getInstance().lookUp(address)),false,
            Communication.ParallelSilconNotSupported.getEventId()));            
      } catch (InvalidObjectIdException ex) { /* received unknown oid */ 
        // An unknown object id is only logged. No event is sent, but the flag below is still set.
        logger.info(ex);
      }

      // Runs after the try block, so the unit is marked off even when the event could not be
      // dispatched.
      theState.setPowerSourceOff(ups_index, true);
    }
  }
}
