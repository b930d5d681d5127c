/*
 * Handles a UPS reporting power off. It sets the per-UPS power-off flag, clears that UPS's
 * turn-off-initiated flag and calls checkOffInitiatedbyPCNS on the shared state. It then
 * dispatches a group PowerOff event naming the UPS by host name, followed by an inactive
 * TurnOffUpsStarting event. Inactive PowerOff events are ignored, so this rule never clears the
 * power-off flag.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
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

/***
 * This class takes care of aggregating and converting the UPS Power off event from the underlying UPSs
 * 
*/
public class PowerOffInputEventRule extends PSAggregatorRule implements IEventRule {
	
	private static final String kPowerOffEventMsg                = "PowerOffFlexEvent";

	/**
	 * Id of the TurnOffUpsStarting event, dispatched inactive once the UPS has actually powered
	 * off.
	 */
	private static final ObjectId kTurnOffUpsStartingEventOid = ShutdownEvents.TurnOffUpsStarting.getObjectId ();
	private static final Logger logger = LogManager.getLogger(PowerOffInputEventRule.class);
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
	 */
	public Iterator<ObjectId> getConsumedEvents(){
		Vector<ObjectId> v = new Vector<ObjectId>();
		v.add(UtilityLineStatus.PowerOff.getObjectId());
		return v.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
	 */
	public void update(Event event, int ps){
        if (event.isActive()){        
			logger.info("PowerOff: got an update from PS " + ps);
			// The state changes happen before the address lookup, so they stay in place even if
			// the lookup throws and no event is sent.
			theState.setPowerOff(ps, true);
			theState.setUpsTurnOffInitiated(ps,false);
			theState.checkOffInitiatedbyPCNS();
			InetAddress ownIP;
			
			try {
				// The UPS's IP address is read from the data bus for this PS and mapped to a host
				// name through HostNameLookUpTable for the message.
				ownIP = (InetAddress)theManager.dataBusGet(ps, TCPIPCommunication.IpAddress.getObjectId());
				SinglePowerFormatter formatter =  new SinglePowerFormatter(kPowerOffEventMsg, 
					HostNameLookUpTable.getInstance().lookUp(ownIP));     	
     		
				AdvancedGroupEvent e =  new AdvancedGroupEvent(UtilityLineStatus.PowerOff.getObjectId(), 
					true, formatter,
					theState.getAggregatorIdx(),
					theState.getAdvancedGroupName(), false, 
					UtilityLineStatus.PowerOff.getEventId());
				theManager.dispatchEvent(e);
				
				// TurnOffUpsStarting is dispatched inactive after PowerOff, withdrawing it for the
				// group now that the UPS is off.
				AdvancedGroupEvent eo =  new AdvancedGroupEvent(kTurnOffUpsStartingEventOid, 
					false, theState.getAggregatorIdx(),
					theState.getAdvancedGroupName());
				theManager.dispatchEvent(eo);

			} catch (InvalidObjectIdException e) {
				// Only this exception is caught here; when it occurs both events are skipped.
				logger.error(e);
			}
		}
    }
}
