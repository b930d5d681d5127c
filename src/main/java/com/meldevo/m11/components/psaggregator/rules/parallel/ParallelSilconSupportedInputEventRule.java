/*
 * Counterpart of the not-supported rule. On an active internal ParallelSilconSupported event, it
 * sends the Communication ParallelSilconSupported event labelled with the unit's host name. It
 * then clears that unit's power-source-off flag, so status_ok in
 * ParallelRedundancyLostFiringLogicRule can count the unit again. Inactive events are ignored.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.CannotCommunicateFormatter;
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

public class ParallelSilconSupportedInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final ObjectId kInputOid = OperationalEvents.ParallelSilconSupported.getObjectId();
  private static final ObjectId kSupportedOid = Communication.ParallelSilconSupported.getObjectId();
  private static final Logger logger = LogManager.getLogger(ParallelSilconSupportedInputEventRule.class);
  private static final String kSupportedMsg = "ParallelSilconSupportedFlexEvent";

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
      logger.info("ParallelSilconSupportedInputEventRule: got an update from PS "+ups_index);

      try {
        InetAddress address = (InetAddress)theManager.dataBusGet(ups_index,TCPIPCommunication.IpAddress.getObjectId());
        // Unlike the not-supported case, this dispatches a plain Event rather than a
        // DetailedEvent. It passes only the object id, the active flag and the formatter, with no
        // event id.
        theManager.dispatchEvent(new Event(kSupportedOid,true,new CannotCommunicateFormatter(kSupportedMsg,HostNameLookUpTable.getInstance().lookUp(address))));
      } catch (InvalidObjectIdException ex) { /* received unknown oid */ 
        logger.info(ex);
      }

      // Runs after the try block, so the flag is cleared even when the address lookup throws
      // InvalidObjectIdException.
      theState.setPowerSourceOff(ups_index, false);
    }
  }
}
