package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.util.CountdownTimer;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Follows the output state and posts utility line events: clears the previous event, clears Power Failed when
 * power is restored, and posts the new event.
 * 
 */
public class UtilityLineStatusRule implements IEventRule {

	private final static Logger logger = LogManager.getLogger(UtilityLineStatusRule.class);

	/* Online message */
	private static final String kOnlineMsg = "PowerRestoredFlexEvent";

	/* On Battery message */
	private static final String kOnBatteryMsg = "PowerFailedFlexEvent";

	/* Self Test message */
	private static final String kSelfTestMsg = "SelfTestFlexEvent";

	/* Power Off message */
	private static final String kPowerOffMsg = "PowerOffFlexEvent";

	/* reference to data source */
	protected IDataSource theDataSource;

	/* reference to flex event generator */
	protected FlexEventGenerator theFlexEventGenerator;

	/* ObjectId of the last event */
	private ObjectId theLastEvent;

	private PowerSourceComponent thePowerSourceComponent;

	private ObjectId thePreTestEvent;

	/**
	 * Class constructor that sets the references
	 * 
	 * @param powerSourceComponent
	 *            PowerSourceComponent
	 * @param dataSource
	 *            IDataSource
	 * @param flexEventGenerator
	 *            FlexEventGenerator
	 */
	public UtilityLineStatusRule(PowerSourceComponent powerSourceComponent, IDataSource dataSource,
			FlexEventGenerator flexEventGenerator) {
		this.theDataSource = dataSource;
		this.theFlexEventGenerator = flexEventGenerator;
		// Starting from power restored means a first reading of online posts nothing.
		this.theLastEvent = UtilityLineStatus.PowerRestored.getObjectId();
		this.thePreTestEvent = this.theLastEvent;
		this.thePowerSourceComponent = powerSourceComponent;
	}

	/**
	 * Maps the output state to a utility line event and posts it when it differs from the last one.
	 * 
	 */
	@Override
	public synchronized void execute() {
		try {
			boolean remoteClientIdentifier = false;
			Object outputState = this.theDataSource.get(Output.OutputState.getObjectId()).getValue();
			if (outputState instanceof Integer) {
				ObjectId eventId = null;
				String flexEventMessage = null;
				String remoteClientIdString = null;
				switch (((Integer) outputState).intValue()) {
					case 1:
						eventId = UtilityLineStatus.PowerRestored.getObjectId();
						flexEventMessage = kOnlineMsg;
						remoteClientIdentifier = true;
						remoteClientIdString = UtilityLineStatus.PowerRestored.getEventId();
						break;
					case 2:
						eventId = UtilityLineStatus.PowerFailed.getObjectId();
						flexEventMessage = kOnBatteryMsg;
						remoteClientIdString = UtilityLineStatus.PowerFailed.getEventId();
						break;
					case 8:
						eventId = UtilityLineStatus.SelfTest.getObjectId();
						flexEventMessage = kSelfTestMsg;
						// The state before a self test is recorded only on entry, so repeated self
						// test readings keep the earlier state.
						if (!theLastEvent.equals(eventId)) {
							thePreTestEvent = theLastEvent;
						}
						break;
					case 5: // Power off and not in bypass
						// While in bypass, state 5 maps to no event and the last event stays as it
						// was.
						if (!thePowerSourceComponent.isInBypass()) {
							eventId = UtilityLineStatus.PowerOff.getObjectId();
							flexEventMessage = kPowerOffMsg;
							remoteClientIdString = UtilityLineStatus.PowerOff.getEventId();
							logger.trace("PowerOff fired");
						}
						break;
					default:
						// Unlisted output states post nothing and keep the last event.
						eventId = null;
						flexEventMessage = null;
						break;
				}
				if (eventId != null && !theLastEvent.equals(eventId)) {
					// The previous event is cleared before the new one is raised.
					theFlexEventGenerator.postEvent(new Event(this.theLastEvent, false));
					if (eventId.equals(UtilityLineStatus.PowerRestored.getObjectId())) {
						logger.debug("delay clearing on battery");
						// The waits of 500 ms and 100 ms run while this object's monitor is held,
						// since execute is synchronized, so other calls into execute wait too.
						new CountdownTimer(500, TimeUnit.MILLISECONDS).await(this);
						// Power failed is cleared explicitly on restore, even when the last event
						// was something else such as a self test that began on battery.
						theFlexEventGenerator.postEvent(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));
						logger.debug("delay clearing on battery");
						new CountdownTimer(100, TimeUnit.MILLISECONDS).await(this);
					}
					Event flexEvent = null;
					// a self test that started and ended on line power posts no new restored event
					if (!theLastEvent.equals(UtilityLineStatus.SelfTest.getObjectId())
							|| !thePreTestEvent.equals(UtilityLineStatus.PowerRestored.getObjectId())
							|| !eventId.equals(UtilityLineStatus.PowerRestored.getObjectId())) {
						flexEvent = new DetailedEvent(eventId, true, new EventMessageFormatter(flexEventMessage),
								remoteClientIdentifier, remoteClientIdString);
						theFlexEventGenerator.postEvent(flexEvent);
					}
					// The last event is updated even when the restored event was skipped, so the
					// next change still clears self test.
					this.theLastEvent = eventId;
					if (eventId.equals(UtilityLineStatus.PowerOff.getObjectId())) {
						// Entering power off also posts a cleared turn off starting event.
						flexEvent = new Event(ShutdownEvents.TurnOffUpsStarting.getObjectId(), false);
						theFlexEventGenerator.postEvent(flexEvent);
					}
				}
			}
		} catch (CommunicationException ce) {
			// Communication failures are logged at debug level and the last event stays as it was,
			// so the next pass retries.
			logger.debug(ce);
		} catch (InvalidObjectIdException oe) {
			logger.error(oe);
		}
	}
}
