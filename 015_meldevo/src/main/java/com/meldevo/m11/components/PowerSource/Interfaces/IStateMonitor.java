package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

/**
 * Watches IStateDataObject records: objects are registered with insert, then changes arrive
 * through dataChangeNotify with the changed attribute's ObjectId and value, and resulting events
 * go out through throwEvent; start, stop and reset control the monitor itself.
 */
public interface IStateMonitor {
	 
	    /**
	     * This API inserts a IStateDataObject into this components local
	     * monitoring list.
	     *
	     * @param rcd IStateDataObject to monitor.
	     */
	    public void insert( IStateDataObject rcd );

	    /**
	     * This API notifies the state monitor that an attribute that it
	     * is monitoring has changed.
	     *
	     * @param oid ObjectId of attribute that changed.
	     * @param val the value of attribute that changed.
	     */
	    public void dataChangeNotify( ObjectId oid,
	                                  Object val );

	    /**
	     * This API throws the passed in event.
	     *
	     * @param event - Event to throw.
	     */
	    public void throwEvent(Event event);

	    /**
	     * This API resets the state monitor.
	     */
	    public void reset();

	    /**
	     * This method stops the monitor.
	     */
	    public void stop();

	    /**
	     * This will start the StateMonitor.
	     */
	    public void start();

}
