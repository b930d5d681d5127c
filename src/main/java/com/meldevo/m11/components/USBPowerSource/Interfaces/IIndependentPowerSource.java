package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

import java.io.IOException;
import java.util.Vector;

/**
 * Inferface for the Component to expose a set of APIs to an independent device translator.
 */
public interface IIndependentPowerSource {
  /**
   * Initialize the IDPS component based on the defaults read from the .ini file.
   * Run once when class is loaded and independent of any transports
   */
  public void init() throws IOException;

  /**
   * Reset Communication or other configuration change occurred. Delete data from permament storage
   * and intialize from property file.
   */
  public void reset(IDeviceTranslator dt, IDataObjectCreator doc, IDeviceDetector dd) throws IOException;

  /**
   * Start the IDPS communicating to the hardware.
   */
  public void startCommunicating();

  /**
   * Stop the IDPS communicating to the hardware.
   */
  public void stopCommunicating();

  /**
   * Suspend the IDPS communicating to the hardware.
   */
  public void suspendCommunicating();
  
  /**
   * Resume the IDPS communicating to the hardware.
   */
  public void resumeCommunicating();

  ///////// Methods for the IDeviceTranslator (and possibly others) to communicate
  ///////// with the IDPS component
  
  /**
   * Add returns from the query in the data source.
   */
  public void addEvent(Vector theEvents);

  /**
   * Dispatch this one event.
   */
  public void sendEvent(Event theEvent);

  /**
   * Method for a command to be assigned to a thread and executed.
   */
  public void executeCommand(ICommand theCmd);

  
  /**
   * Method for the DeviceTranslator to add a set of DataObjects that it has created 
   * as part of instantiating itself.
   */
  public void addDataObjects(Vector theDataObjects);

  
  /**
  * Called from Data Source.  Used to indicate that data for the
  * requested objectId has changed.
  */
  public void dataChangeNotify(ObjectId theObjectId, Object theValue);

  /**
   * Tell the IDPS that a new device has been detected.
   */
  public void deviceDetected();
  
  /**
   * Tell the IDPS that the device is not responding.
   */
  public void deviceNotResponding();

}
