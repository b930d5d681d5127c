package com.meldevo.datamodel;

import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OutletCommandData;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shutdown handler data model: the picard component's shutdown objects and the scheduled
 * shutdowns hand their requests to it through the DataModelRegistry.
 */
public interface IShutdownHandler {

	/**
	 * Whether a shutdown now started through handleShutdownNowSet is under way.
	 */
	boolean getShutdownNowInProgress();

	ShutdownNow getShutdownNow();

	void handleShutdownNowSet(ShutdownNow aShutdownNow) throws DataModelException;

	boolean handleScheduledShutdownSet(ShutdownNow aShutdownNow) throws DataModelException;

	void handleCancelShutdownNowSet();

	String getHostName();

	int getShutdownStatus();

	/** A command to outlet groups (the web UI's outlet status page). */
	void handleCommandedShutdownSet(OutletCommandData aCommandData) throws DataModelException;

	/** The outlet groups' shutdowns that are pending apart from the agent's own (the scheduled shutdown and summary pages). */
	CopyOnWriteArrayList<IShutdownScheduledFutureHolder> getOutletGroupsShutdownFutureHolders();

	/**
	 * The identifier is the one IShutdownScheduledFutureHolder.getIdentifier gives for that
	 * shutdown.
	 */
	void handleCancelNonPCBEShutdown(long anIdentifier);
}
