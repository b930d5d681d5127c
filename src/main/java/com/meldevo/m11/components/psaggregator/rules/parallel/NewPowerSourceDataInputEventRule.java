package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;
import com.meldevo.m11.ds.powersource.Output;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listen for the new data event to refresh the load of a power source
 */
public class NewPowerSourceDataInputEventRule extends PSAggregatorRule
										 implements IEventRule {

	public NewPowerSourceDataInputEventRule() {
	}

	private static final Logger logger = LogManager.getLogger(NewPowerSourceDataInputEventRule.class);
  /**
   * This method is called at framework initialization time and
   * is used to specify the input events that cause this rule to be fired.
   *
   * @return Iterator<ObjectId> - An iterator containing the list of event object ids
   * that fire this rule.
   */
  public Iterator<ObjectId> getConsumedEvents(){
    Vector<ObjectId> list = new Vector<ObjectId>();
    list.add(OperationalEvents.NewPowerSourceData.getObjectId());
    return list.iterator();
  }

  /**
   * This method is called when one of the requested input events specified in
   * getConsumedEvents is "fired."
   *
   * @param event Event - The event that occurred
   * @param key int - The key (Power Source identifier)
   * for the event.
   */
	public void update(Event event, int key) {
		// Active and inactive events are handled the same way here.
		logger.info(">NewPowerSourceDataInputEventRule: got an update from PS " + key);
        // Retrieve the highest phase load from key power source
        try {
            // Phase 1 is required: if it is null, unboxing throws and the catch below leaves the
            // unit's previous load unchanged. Phases 2 and 3 are optional.
            Integer outputLineLoadPctPhase1 = (Integer)theManager.dataBusGet(key, Output.OutputLineLoadPctPhase1.getObjectId());
            Integer outputLineLoadPctPhase2 = (Integer)theManager.dataBusGet(key, Output.OutputLineLoadPctPhase2.getObjectId());
            Integer outputLineLoadPctPhase3 = (Integer)theManager.dataBusGet(key, Output.OutputLineLoadPctPhase3.getObjectId());
            // The stored load is the highest of the phase percentages. For example, 40, 55 and
            // null gives 55.
            int maxLoad = outputLineLoadPctPhase1;
            if ((outputLineLoadPctPhase2 != null) && (outputLineLoadPctPhase2 > maxLoad)) {
                maxLoad = outputLineLoadPctPhase2;
            } 
            if ((outputLineLoadPctPhase3 != null) && (outputLineLoadPctPhase3 > maxLoad)) {
                maxLoad = outputLineLoadPctPhase3;
            } 
            theState.setLoad(key, maxLoad);
        } catch (Exception e) {
            logger.warn("No load specified for PS " + key);
        }
		logger.info("<NewPowerSourceDataInputEventRule: got an update from PS " + key);
	}

}
