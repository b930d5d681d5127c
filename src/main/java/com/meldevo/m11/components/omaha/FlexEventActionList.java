package com.meldevo.m11.components.omaha;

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
import com.meldevo.m11.ds.services.omaha.IFlexEventActionDescriptor;

import java.util.Vector;

/**
 * Read-only list of the four supported flex event actions, returned in the order they are added.
 */
public class FlexEventActionList implements IDataObject
{

    /** This is a vector of the available flex event actions that this component supports. */
    private Vector<IFlexEventActionDescriptor> theFlexActions;

    /**
     * Constructor FlexEventActionList
     */
    public FlexEventActionList()
    {
        theFlexActions = new Vector<IFlexEventActionDescriptor>();

        theFlexActions.addElement(new ShutdownActionDescriptor());
        theFlexActions.addElement(new CmdExecuteActionDescriptor());
        theFlexActions.addElement(new SendNotificationActionDescriptor());
        theFlexActions.addElement(new LogActionDescriptor());

    }

    /**
     * Method getValue.
     * 
     * 
     * @return Object
     * @throws com.meldevo.m11.arch.CommunicationException if there is a
     * communication problem.
     */
    @Override
    public Object getValue() throws CommunicationException
    {
        Object ret_val = null;

        // The field is set in the constructor, so this exception path is not reached by the shown
        // code.
        if (theFlexActions != null)
        {
            // A clone is returned so callers cannot alter the stored list. The descriptors inside
            // are shared, not copied.
            ret_val = theFlexActions.clone();
        }
        else
            throw new CommunicationException();

        return ret_val;
    }

    /**
     * Method setValue.
     * 
     * 
     * @param aValue the Object to set.
     * @param aResult the result of the set operation.
     * @throws com.meldevo.m11.arch.InvalidValueException if the value is
     * not valid.
     * @throws com.meldevo.m11.arch.CommunicationException if there is a
     * communication problem.
     */
    @Override
    public void setValue(Object aValue, SetResult aResult) throws InvalidValueException,
            CommunicationException
    {
        // The list is read-only: every set is marked unsuccessful and then throws.
        aResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * Method getAvailability.
     * 
     * 
     * @return IAvailability
     */
    @Override
    public IAvailability getAvailability()
    {

        return Availability.AVAILABLE;
    }

    /**
     * Method getAllowedValues.
     * 
     * 
     * @return IAllowedValues
     */
    @Override
    public IAllowedValues getAllowedValues()
    {
        // No allowed-value set or formatter applies to a read-only list, so these return null.
        return null;
    }

    /**
     * Method getFormatter.
     * 
     * 
     * @return IFormatter
     */
    @Override
    public IFormatter getFormatter()
    {
        return null;
    }

}
