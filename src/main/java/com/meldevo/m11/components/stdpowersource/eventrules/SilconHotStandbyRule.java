/*
 * Tracks a three-state machine (not in hot standby, hot standby, no support) across repeated
 * execute calls and posts a flex event only when the state changes. Each call first reads the
 * parallel unit count. Below two units, or on any read failure, it reports no support. Otherwise
 * it leaves the no-support state, then maps the Silcon output status to hot standby or not. Both
 * support transitions need the communication status to read Integer 1. Until it does, the state is
 * kept and the transition is retried on the next call.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;

/**
 *SilconHotStandbyRule looks at Communication Status and SilconOutputStatus
 *to determine if Silcon is in hot standby and sends flex events accordingly
 */
public class SilconHotStandbyRule implements IEventRule {

	/* reference to data source */
	protected IDataSource theDataSource;

	/* reference to flex event generator */
	protected FlexEventGenerator theFlexEventGenerator;

	/**
	 * State codes held in theLastState; starting at kNotHotStandby means a first status reading
	 * outside 6 and 7 posts nothing.
	 */
	private final int kNotHotStandby = 0;
	private final int kHotStandby = 1;
	private final int kNoSupport = 2;
	private int theLastState;

	public SilconHotStandbyRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {
		this.theLastState = kNotHotStandby;
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
	}

	/**
	 * Reports parallel Silcon as not supported when fewer than two parallel units are present; otherwise posts an
	 * event whenever the Silcon output status enters or leaves hot standby (status 6 or 7).
	 */
	@Override
	public void execute() {
		try {
			Integer parallelUnitsCount = (Integer) theDataSource.get(OperatingStatus.ParallelUnitsCount.getObjectId())
					.getValue();
			// A null count fails on unboxing and lands in the catch below, which also reports no
			// support.
			if (parallelUnitsCount < 2) {
				this.sendParallelSilconNotSupported();
				return;
			}
			// Leaving no-support needs a successful clear; if the communication check kept the
			// state at kNoSupport, this call stops without evaluating standby.
			if (theLastState == kNoSupport) {
				this.clearParallelSilconNotSupported();
				if (theLastState == kNoSupport) {
					return;
				}
			}
			Object status = theDataSource.get(Output.SilconOutputStatus.getObjectId()).getValue();
			// A status that is not an Integer leaves the state and events untouched.
			if (status instanceof Integer) {
				if (((Integer) status).intValue() == 6 || ((Integer) status).intValue() == 7) {
					if (theLastState != kHotStandby) {
						theLastState = kHotStandby;
						theFlexEventGenerator.postEvent(new Event(OperationalEvents.SilconSwitchedIntoStandby
								.getObjectId()));
					}
				} else {
					if (theLastState != kNotHotStandby) {
						theLastState = kNotHotStandby;
						theFlexEventGenerator.postEvent(new Event(OperationalEvents.SilconSwitchedOffStandby
								.getObjectId()));
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a value of the wrong type, is handled like fewer than two
			// units.
			this.sendParallelSilconNotSupported();
			return;
		}
	}

	private void clearParallelSilconNotSupported() {
		if (theLastState == kNoSupport) {
			try {
				Object value = theDataSource.get(Communication.CommunicationStatus.getObjectId()).getValue();
				if (value instanceof Integer && ((Integer) value).intValue() == 1) {
					theLastState = kNotHotStandby;
					theFlexEventGenerator
							.postEvent(new Event(OperationalEvents.ParallelSilconSupported.getObjectId()));
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private void sendParallelSilconNotSupported() {
		// Once in kNoSupport, repeated calls post nothing more until a clear succeeds.
		if (theLastState != kNoSupport) {
			try {
				Object value = theDataSource.get(Communication.CommunicationStatus.getObjectId()).getValue();
				if (value instanceof Integer && ((Integer) value).intValue() == 1) {
					theLastState = kNoSupport;
					theFlexEventGenerator.postEvent(new Event(OperationalEvents.ParallelSilconNotSupported
							.getObjectId()));
				}
			} catch (Exception e) {
				return;
			}
		}
	}
}
