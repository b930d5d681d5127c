/*
 * Keeps a vector of flex event group descriptors that the constructor fills once, and serves it as
 * an IDataObject node. DataSourceAdapter routes get types 0 to 3 to getValue, getAvailability,
 * getAllowedValues and getFormatter, and routes set to setValue. Reads return a copy of the
 * vector, writes always fail, availability is constant, and no allowed values or formatter apply.
 */
package com.meldevo.m11.components.omaha;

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
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.LoadCapabilityGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.RedundancyGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.ShutdownGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.TemperatureGroupDescriptor;
import com.meldevo.m11.components.omaha.flexeventgroupdescriptors.UtilityLineStatusGroupDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexEventGroupDescriptor;

import java.util.Vector;

/**
 * Read-only list of the ten flex event groups, in the order shown.
 */
public class FlexEventGroupList implements IDataObject {
    
    /**
     * Filled only in the constructor and never replaced. The order of the addElement calls below
     * is the order callers receive.
     */
    private Vector<IFlexEventGroupDescriptor> theFlexEventGroups;

    public FlexEventGroupList()
    {
        theFlexEventGroups = new Vector<IFlexEventGroupDescriptor>();

        // Temperature is at index 0 and Environment at index 9 of each returned copy. Reordering
        // these lines changes the positions clients see.
        theFlexEventGroups.addElement(new TemperatureGroupDescriptor());
        theFlexEventGroups.addElement(new DiagnosticsGroupDescriptor());
        theFlexEventGroups.addElement(new BatteryGroupDescriptor());
        theFlexEventGroups.addElement(new UtilityLineStatusGroupDescriptor());
        theFlexEventGroups.addElement(new BypassGroupDescriptor());
        theFlexEventGroups.addElement(new CommunicationGroupDescriptor());
        theFlexEventGroups.addElement(new RedundancyGroupDescriptor());
        theFlexEventGroups.addElement(new LoadCapabilityGroupDescriptor());
        theFlexEventGroups.addElement(new ShutdownGroupDescriptor());
        theFlexEventGroups.addElement(new EnvironmentGroupDescriptor());
    }

    /**
     * A new copy is made on each call, so each caller gets its own Vector. The descriptor objects
     * inside are the same instances every time.
     */
    @Override
    public Object getValue() throws CommunicationException
    {
        Object ret_val = null;

        if (theFlexEventGroups != null)
        {
            // A clone is returned so the stored list cannot be changed. The group descriptors
            // themselves are shared.
            ret_val = theFlexEventGroups.clone();
        }
        else
            throw new CommunicationException();

        return ret_val;
    }

    @Override
    public void setValue(Object aValue, SetResult aResult) throws InvalidValueException,
            CommunicationException
    {
        // Every set fails: the result is marked unsuccessful before the exception is thrown.
        aResult.setSuccessful(false);
        // This is reached after aResult has already been marked unsuccessful, and
        // DataSourceAdapter.set lets it propagate because it only catches CommunicationException.
        throw new InvalidValueException(3);
    }

    @Override
    public IAvailability getAvailability()
    {

        // Constant, so availability never depends on the component or synchronizer state.
        return Availability.AVAILABLE;
    }

    @Override
    public IAllowedValues getAllowedValues()
    {
        // Returns null because there are no allowed values to offer, and getFormatter returns null
        // as well.
        return null;
    }

    @Override
    public IFormatter getFormatter()
    {
        return null;
    }

}
