package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * Interface for the persistent configuration attributes for the USB power source component.
 */
public interface IConfiguration {
  /**
   * Set the permament storage reference.
   * 
   * @param thePS the permament storage reference
   */
  public void setPermanentStorage(IPermanentStorage thePS);

  /**
   * Get the permanent storage reference.
   * 
   * @return the permament storage
   */
  public IPermanentStorage getPermanentStorage();

  /**
   * Set the component id attribute.
   * 
   * @param componentId The component id
   */
  public void setComponentId(ComponentID componentId);

  /**
   * Get the component id attribute.
   * 
   * @return The component ID
   */
  public ComponentID getComponentId();
}
