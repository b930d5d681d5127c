package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.Omaha.FlexEventActionDescriptors.CmdExecuteActionDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventActionDescriptors.LogActionDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventActionDescriptors.SendNotificationActionDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventActionDescriptors.ShutdownActionDescriptor;

import java.util.Vector;

/**
 * 
 * The Flexible Event Action List contains a list of the supported actions which
 * can be taken by the UPS in the array of Action Descriptors. Note: The Action
 * Descriptors themselves are not polled but put through the get on the Flexible
 * Event Action List object.
 * 
 */
public class FlexEventActionList implements IDataObject
{

  //
  // The Action list will contain all the Action Descriptors
  private Vector theFlexActions;

  /**
   * Constructor.
   * The Action List is built here.
   */
  public FlexEventActionList()
  {
    theFlexActions = new Vector();
    theFlexActions.addElement( new ShutdownActionDescriptor() );
    theFlexActions.addElement( new CmdExecuteActionDescriptor() );
    theFlexActions.addElement( new SendNotificationActionDescriptor() );
    theFlexActions.addElement( new LogActionDescriptor() );
  }

  public Object getValue() throws CommunicationException
  {
    Object theResult = null;
    if( theFlexActions != null )
    {
      // Returns a shallow clone, so callers cannot add or remove entries in the internal list. The
      // descriptor objects themselves are still shared.
      theResult = theFlexActions.clone();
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
    // The result is marked failed before throwing, so a caller that keeps the SetResult sees a
    // finished failure.
    theSetResult.setSuccessful( false );
    // Read only
    throw new InvalidValueException( 3 );
  }

  public IAvailability getAvailability()
  {
    return new Availability( true );
  }

  public IAllowedValues getAllowedValues()
  {
    return null; // N/A
  }

  public IFormatter getFormatter()
  {
    return null; // an attempt to read the formatter returns null
  }
}
