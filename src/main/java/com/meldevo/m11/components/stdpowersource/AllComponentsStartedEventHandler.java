/*
 * Runs the flex event generator's one-time events once the application reports that all components
 * have started. The data source comes from the shared DataConsumerAdapter, which must already have
 * received one through setDataSource. Until the adapter holds a source, or if no generator was
 * given, execute only writes a debug log line.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AllComponentsStartedEventHandler implements IEventHandler {

  private static final Logger logger = LogManager.getLogger(AllComponentsStartedEventHandler.class);

  private FlexEventGenerator theFlexEventGenerator = null;
  private DataConsumerAdapter theDataConsumerAdapter = null;
  private ObjectId theTriggerObjectId;

  AllComponentsStartedEventHandler(FlexEventGenerator aFlexEventGenerator, DataConsumerAdapter aDataConsumerAdapter) {

    theFlexEventGenerator = aFlexEventGenerator;
    theDataConsumerAdapter = aDataConsumerAdapter;
    // The trigger id is fixed at construction to the AllComponentsStarted object id.
    theTriggerObjectId = AllComponentsStarted.kOid;
  }

  @Override
  public void execute(Event anEvent) {

    logger.debug("execute");

    // The event argument is ignored; everything execute needs comes from the adapter.
    IDataSource data_source = theDataConsumerAdapter.getDataSource();
    if (data_source != null) {
      if (theFlexEventGenerator != null) {
        theFlexEventGenerator.runOneTimeEvents(data_source);
      } else {
        logger.debug("no flexEventGenerator");
      }

    } else {
      logger.debug("no data_source");
    }
  }

  @Override
  public ObjectId getTriggerObjectId() {
    return theTriggerObjectId;
  }
}
