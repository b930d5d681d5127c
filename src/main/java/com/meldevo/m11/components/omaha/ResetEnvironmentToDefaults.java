/*
 * Sets the environmental notifier rules to their defaults whenever a value is written. setValue
 * calls one helper, which fetches the data source from the container saved at construction and
 * adds eight rules. The rules cover four contact inputs, then temperature and humidity for two
 * probes, each pairing a normal-state event with its fault event. The helper returns true when the
 * whole sequence runs without an exception and false otherwise, and that becomes the result's
 * success flag. Reads return null, and the object always reports itself available.
 */
package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RuleObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class  ResetEnvironmentToDefaults
        implements IDataObject
{
    /************************************************************************************************************
     *                      Private Class Variables
     ************************************************************************************************************/
    private static final Logger logger = LogManager.getLogger(ResetEnvironmentToDefaults.class);

    /************************************************************************************************************
     *                      Private Instance Variables
     ************************************************************************************************************/
    private IDataSourceContainer theDataSourceContainer;

   //  Constructors
    /****************************************************************************
     *                      Constructor
     *
     * @param aDataSourceContainer the data source container with access to the data source
     ****************************************************************************/
    ResetEnvironmentToDefaults(IDataSourceContainer aDataSourceContainer)
   {
        //
        // Save the dataSourceContainer
        //
        theDataSourceContainer = aDataSourceContainer;


   }


    /************************************************************************************************************
     *                      IDataObject Methods
     ************************************************************************************************************/
    public Object getValue()
            throws CommunicationException {
        // Nothing is readable here; the object only acts when written, so reads yield null.
        return null;
    }

    public IAllowedValues getAllowedValues() {
        return null;
    }

    public IAvailability getAvailability() {
        return Availability.AVAILABLE;
    }

    public IFormatter getFormatter() {
        return null;
    }

    /**
     * When data written, set the environmental notifier rules to system defaults
     * @param aValue Ignored;
     * @param aResult Success
     */

    public void setValue(Object aValue, SetResult aResult)
            throws InvalidValueException, CommunicationException {
        // Success is set only when every rule was added; a failed rule is logged inside the
        // helper and marks the result unsuccessful.
        aResult.setSuccessful(setNotifierEnvironmentalDefaults());
    }



    /**
     * Returns true only when all eight set calls return without throwing; whatever each set
     * returns is discarded.
     */
    private boolean setNotifierEnvironmentalDefaults(){
        // This call sits outside the try, so an exception from it propagates out of setValue
        // instead of producing false.
        IDataSource dataSource = theDataSourceContainer.getDataSource();
        try
        {
            // Contact rules pair the normal and fault events with the same index, 1 through 4, in
            // ascending order.
            RuleObject rule = new
                    RuleObject(EnvironmentalEvents.ContactNormal1.getObjectId(),
                    EnvironmentalEvents.ContactFault1.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(EnvironmentalEvents.ContactNormal2.getObjectId(),
                    EnvironmentalEvents.ContactFault2.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(EnvironmentalEvents.ContactNormal3.getObjectId(),
                    EnvironmentalEvents.ContactFault3.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(EnvironmentalEvents.ContactNormal4.getObjectId(),
                    EnvironmentalEvents.ContactFault4.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            // Temperature rules for probes 1 and 2 pair the in-range event with the out-of-range
            // event of the same probe.
            rule = new
                    RuleObject(EnvironmentalEvents.TempInRangeProbe1.getObjectId(),
                    EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(EnvironmentalEvents.TempInRangeProbe2.getObjectId(),
                    EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId());
            dataSource.set(AddRule.kOid, rule);

            // Humidity rules follow the same pattern for probes 1 and 2.
            rule = new
                    RuleObject(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId(),
                    EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId(),
                    EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId());
            dataSource.set(AddRule.kOid, rule);

            // Reached only after all eight writes have returned normally.
            return true;
        }
        catch (Exception e){
            // Only the exception object is logged, with no method tag. Returning false makes
            // setValue report failure, and rules added before the exception are not removed here.
            logger.error(e);
            return false;
        }

    }
}
