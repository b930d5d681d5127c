/*
 * Read-only data object holding a fixed list of twelve event group descriptors, built once in the
 * constructor. getValue hands out a shallow copy of that Vector, so callers can reorder or shrink
 * their copy without touching the stored list, but they share the descriptor objects themselves.
 * setValue refuses every write, availability is always true, and allowed values and formatter are
 * always null. The adapter registers it in its tree and reaches it through its get methods.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.BatteryGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.BypassGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.CommunicationGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.DiagnosticsGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.EnvironmentGroupDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventGroupDescriptors.FanGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.LoadCapabilityGroupDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventGroupDescriptors.PowerModuleGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.RedundancyGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.ShutdownGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.TemperatureGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.UtilityLineStatusGroupDescriptor;

import java.util.Vector;

/**
 * The Flexible Event Group List contains a list of the supported event groups in
 * an array of Group Descriptors. Note: The Group Descriptors themselves are not
 * polled but put through the get on the Flexible Event Group List object.
 * 
 */
public class FlexEventGroupList implements IDataObject
{

  //
  // The Group Descriptor list
  private Vector theFlexEventGroups;

  /**
   * Constructor
   * All Group Descriptors are added here
   */
  public FlexEventGroupList()
  {
    // The order of these additions is the order callers see: index 0 is the temperature group and
    // index 11 the environment group.
    theFlexEventGroups = new Vector();
    theFlexEventGroups.addElement( new TemperatureGroupDescriptor() );
    theFlexEventGroups.addElement( new DiagnosticsGroupDescriptor() );
    theFlexEventGroups.addElement( new BatteryGroupDescriptor() );
    theFlexEventGroups.addElement( new UtilityLineStatusGroupDescriptor() );
    theFlexEventGroups.addElement( new BypassGroupDescriptor() );
    theFlexEventGroups.addElement( new CommunicationGroupDescriptor() );
    theFlexEventGroups.addElement( new FanGroupDescriptor() );
    theFlexEventGroups.addElement( new RedundancyGroupDescriptor() );
    theFlexEventGroups.addElement( new LoadCapabilityGroupDescriptor() );
    theFlexEventGroups.addElement( new PowerModuleGroupDescriptor() );
    theFlexEventGroups.addElement( new ShutdownGroupDescriptor() );
    theFlexEventGroups.addElement( new EnvironmentGroupDescriptor() );
  }

  public Object getValue() throws CommunicationException
  {
    Object theResult = null;
    if( theFlexEventGroups != null )
    {
      // Vector.clone copies only the element references, so a change made inside a descriptor is
      // visible to every later get.
      theResult = theFlexEventGroups.clone();
    }
    else
    {
      throw new CommunicationException();
    }
    return theResult;
  }

  /**
   * This data object is read-only
   */
  public void setValue( Object theObject, SetResult theSetResult )
      throws InvalidValueException, CommunicationException
  {
    // The result is marked failed before the throw, so a caller holding the SetResult sees the
    // failure even though the exception propagates out of the adapter's set.
    theSetResult.setSuccessful( false );
    // Read only
    throw new InvalidValueException( 3 );
  }

  /**
   * A new Availability(true) is built on every call, regardless of component state.
   */
  public IAvailability getAvailability()
  {
    return new Availability( true );
  }

  /**
   * Through the adapter's get with attribute 2, the returned GetResult value is this null.
   */
  public IAllowedValues getAllowedValues()
  {
    return null; // N/A
  }

  /**
   * Through the adapter's get with attribute 3, the returned GetResult value is this null.
   */
  public IFormatter getFormatter()
  {
    return null; // N/A
  }

}
