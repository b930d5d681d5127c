/*
 * Posts a single monitoring started event once the product version is known, and does nothing on
 * later runs. Each call to execute checks the version, and while it is null or empty the rule
 * waits. The first call that finds a non-empty version builds the message from it and sets
 * eventSent. Because execute is synchronized, concurrent calls cannot both pass the eventSent
 * check before it is set.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.MonitoringStartedMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.pcns.configservice.ProductVersion;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MonitoringStartedRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(MonitoringStartedRule.class);

	private static final String MONITORING_STARTED_MSG = "MonitoringStartedFlexEvent";

	private FlexEventGenerator eventHandler = null;

	/**
	 * The version is read again on every execute call until it is non-empty, so it may become
	 * available after construction.
	 */
	private ProductVersion productVersion;

	private boolean eventSent;
	

	public MonitoringStartedRule (@NonNull final FlexEventGenerator anEventGenerator, 
								  @NonNull final ProductVersion productVersion)
	{
		logger.debug("MonitoringStartedRule: constructor");

		eventSent = false;
		this.productVersion = productVersion;
		eventHandler = anEventGenerator;
	}
	
	@Override
	public synchronized void execute()
    {
		logger.debug("MonitoringStartedRule: execute()");

		final String version = productVersion.getVersion();
		if (!eventSent && StringUtils.isNotEmpty(version))
		{
			logger.debug("Monitoring Started Event");

			// Nothing is cleared first, and the event is only ever set to true.
			eventHandler.postEvent(new DetailedEvent(
					Communication.MonitoringStarted.getObjectId(), 
					true, 
					new MonitoringStartedMessageFormatter(MONITORING_STARTED_MSG, version),
					true,
					Communication.MonitoringStarted.getEventId()));
			
			// This is set after posting. If postEvent throws, eventSent stays false and a later
			// run tries again.
			eventSent = true;
		}
    }
	
}
