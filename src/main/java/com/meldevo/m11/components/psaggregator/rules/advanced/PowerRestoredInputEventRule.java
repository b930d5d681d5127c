/*
 * Handles a power-restored event from one power source in an advanced group. It clears that
 * source's on-battery and low-battery flags in the shared aggregator state. If the source was
 * marked powered off, it clears that flag and dispatches one group event that names the source's
 * host, using the IP address read from the manager's data bus.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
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

public class PowerRestoredInputEventRule
	extends PSAggregatorRule
	implements IEventRule
{
	final private static Logger logger = LogManager.getLogger(PowerRestoredInputEventRule.class);
	private static final String kPowerOnEventMsg = "PowerOnIPFlexEvent";
	
	public PowerRestoredInputEventRule()
	{
	}

	/**
	 * Declares PowerRestored as the one event this rule consumes.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> supported = new Vector<>();
		supported.add(UtilityLineStatus.PowerRestored.getObjectId());
		return supported.iterator();
	}

	public void update(Event anEvent, int aPSIndex) {
		// Inactive events change no state.
		if (anEvent.isActive()) {
			logger.info("PowerRestored: got an update from PS " + aPSIndex);
			theState.setOnBattery(aPSIndex, false);
			theState.setLowBattery(aPSIndex, false);
			
			boolean[] power_off = theState.getPowerOff();
						
			// The group event is sent only when the source leaves power-off; a repeated restore
			// just clears the battery flags again.
			if (power_off[aPSIndex]) {
				theState.setPowerOff(aPSIndex, false);
				
				InetAddress address = null;
				// If the read fails, the exception is dropped and a null address goes to the
				// host-name lookup.
				try {
					address = (InetAddress) theManager.dataBusGet(aPSIndex, TCPIPCommunication.IpAddress.getObjectId());
				} catch (InvalidObjectIdException e) {
				}
							
				theManager.dispatchEvent(new AdvancedGroupEvent(UtilityLineStatus.PowerRestored.getObjectId(), 
												true, 
												new SinglePowerFormatter(kPowerOnEventMsg, HostNameLookUpTable.getInstance().lookUp(address)), theState.getAggregatorIdx(), theState.getAdvancedGroupName()));		
			}			
		}
	}
}
