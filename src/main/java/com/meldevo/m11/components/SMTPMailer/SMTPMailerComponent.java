package com.meldevo.m11.components.SMTPMailer;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class SMTPMailerComponent implements IComponent, IM11Component, IDataConsumer {
  private static final String kComponentName = "SMTP E-mail Component";
  protected static final ComponentID kComponentId = new ComponentID("SMTPMailer");
  private static final String kComponentVersion = "1.0.0";
    public static final String kDebugGroupId = "SMTPMailer";
  public static final String kResourceBundleBasename = "com.meldevo.m11.components.SMTPMailer.i18n.SMTPMailer";

  private M11ComponentSynchronizer theSynchronizer;
  private IPermanentStorage           thePermanentStorage;
  private boolean                     theQuitFlag;
  private EventConsumerAdapter        theEventConsumer;
  private DataSourceAdapter           theDataSource;
  private SMTPMailWorker                    theSMTPMailWorker;
    private IDataSource theDataBus; // M11 DataBus - optional.

  /**
   * Default Constructor.<br>
   */
  public SMTPMailerComponent() {
        DEBUG.Log(kDebugGroupId, "SMTP E-mail Component created");

    theSynchronizer = null;
    thePermanentStorage = null;
    theDataSource = null;
  }

  /**
   * Can be called before or after init; if the event consumer already exists it is handed the bus
   * now, otherwise init passes it on when the adapter is created.
   */
  public void setDataSource(IDataSource ds) {
    theDataBus = ds;
    if (null != theEventConsumer) {
      theEventConsumer.setDataSource(theDataBus);
    }
  }

  /**
   * Returns this component for the M11Component object id.<br>
   *
   * @return Object
   * @throws InvalidObjectIdException - If argument doesn't match implemented
   * Object Id's.
   * */
  public Object getInstanceOf(ObjectId objectId)
                                 throws InvalidObjectIdException {
    Object result = null;
    if (objectId.equals(M11Component.kOid)) {
      result = this;
    }
    else {
      throw new InvalidObjectIdException();
    }
    return result;
  }

  public Object getInterface(ObjectId interfaceID)
                                 throws InvalidObjectIdException {
    // Unknown interface ids give null here, while getInstanceOf throws for any id other than
    // M11Component.kOid.
    Object result = null;
    if (interfaceID.equals(DataSource.kOid)) {
      result = theDataSource;
    }
    else if (interfaceID.equals(EventConsumer.kOid)) {
      result = theEventConsumer;
    }
    else if (DataConsumer.kOid.equals(interfaceID)) {
      // The component itself is the data consumer; no separate adapter is involved.
      result = this;
    }
    return result;
  }

  /**
   * Initialize component.<br>
   * Creates the synchronizer, starts the mail worker thread and creates
   * the event consumer and data source adapters.
   *
   * If the component was not able to initialize itself, a
   * ComponentFailureException is thrown.
   *
   * @param permanentStorage IPermanentStorage
   * @see com.meldevo.m11.arch.storage.IPermanentStorage
   * @see com.meldevo.m11.arch.component.IComponent
   */
  public void init(IPermanentStorage permanentStorage) throws
      ComponentFailureException {
    // get permanent storage from the framework
    thePermanentStorage = permanentStorage;

    // General initialization procedures
    try {
      theSynchronizer = new M11ComponentSynchronizer();
      // State 1 here is the same state stop() returns to; start() moves it to 2 and suspend() to
      // 3.
      theSynchronizer.setState(1);

      // The worker is started before the adapters are built, because both adapters are given the
      // running worker.
      theSMTPMailWorker = new SMTPMailWorker(thePermanentStorage);
      theSMTPMailWorker.start();

      theEventConsumer = new EventConsumerAdapter(theSynchronizer,
                                                  thePermanentStorage,
                                                  theSMTPMailWorker);

      // Covers the case where setDataSource ran before init, when there was no event consumer to
      // receive the bus yet.
      if (null != theDataBus) {
        theEventConsumer.setDataSource(theDataBus);
      }
      
       // Built last, since it needs the synchronizer, the worker and the event consumer created
       // above.
       theDataSource = new DataSourceAdapter(theSynchronizer, theSMTPMailWorker, theEventConsumer );
    }
    catch (Exception ex) {
    	DEBUG.Log(kDebugGroupId, "[init] "+ex.toString());
      throw new ComponentFailureException(0);
    }
  }

  /**
   * set component into running state.<br>
   *
   * @throws ComponentFailureException
   * @see com.meldevo.m11.arch.component.IComponent
   */
  public void start() throws ComponentFailureException {
    // mark the component as running
    theSynchronizer.setState(2);
  }

  /**
   * set component into running state.<br>
   * The temporary storage is not used.
   *
   * @throws ComponentFailureException
   * @see com.meldevo.m11.arch.component.IComponent
   */
  public void start(ITemporaryStorage temporaryStorage) throws
      ComponentFailureException {
    start();
  }

  /**
   * stop component.<br>
   * Stops the mail worker thread and releases the adapters.<br>
   * Only the first call has an effect.
   */
  public void stop() {
    // theQuitFlag is never reset, so once stopped this instance stays stopped; stop and
    // stop(temporaryStorage) both land here and repeated calls do nothing.
    if (!theQuitFlag) {
      theQuitFlag = true;
      theSynchronizer.setState(1);
      theSMTPMailWorker.destroyThread();
      theDataSource = null;
      theEventConsumer = null;
    }
  }

  /**
   * Stops the component; the temporary storage is not used.
   *
   * @param temporaryStorage ITemporaryStorage, interface for passing
   *        data between a predecessor and a successor of this component.
   */
  public void stop(ITemporaryStorage temporaryStorage) {
    stop();
  }

  /**
   * Sets the component into the paused state.
   */
  public void suspend() {
    theSynchronizer.setState(3);
  }

  /**
   * Re-activates a suspended component.<br>
   * Has no effect unless the component is paused.
   */
  public void resume() {
    // Only a paused component (state 3) is moved back to 2; a stopped or merely initialized
    // component stays as it is.
    if (theSynchronizer.getState() == 3) {
      theSynchronizer.setState(2);
    }
  }

  /**
   * Returns the component id.<br>
   *
   */
  public ComponentID getComponentID() {
    return kComponentId;
  }

  /**
   * Returns the component name.
   */
  public String getComponentName() {
    return kComponentName;
  }

  /**
   * Returns the component version.
   */
  public String getComponentVersion() {
    return kComponentVersion;
  }
}
