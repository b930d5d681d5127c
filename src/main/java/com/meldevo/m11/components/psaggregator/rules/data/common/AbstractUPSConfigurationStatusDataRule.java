package com.meldevo.m11.components.psaggregator.rules.data.common;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.OperatingStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This abstract data rule is for determining UPS configuration status. Each 
 * Aggregator extends this class and implements checkConfiguration() to 
 * determine if the components are all configured as expected for that 
 * Aggregator architecture. 
 * <p>
 * The get() method collects the model names, firmware revisions, parallel unit
 * counts and event selectors from all datasources and passes them to 
 * checkConfiguration().
 */

public abstract class AbstractUPSConfigurationStatusDataRule implements IDataRule
{
    private static final Logger LOGGER = LogManager.getLogger(AbstractUPSConfigurationStatusDataRule.class);
    DataAggregatorRuleManager theManager;
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
    @SuppressWarnings("unchecked")
    public Iterator<ObjectId> getOids()
    {
        // The single oid this rule serves.
        Vector v = new Vector();
        v.add(Communication.UPSConfigurationStatus.getObjectId());
        return v.iterator();
    }
    
    /**
     * Saves the DataAggregatorRuleManager.  This will be called after the contstructor, 
     * but before any of the get/set methods.
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager) {
    	this.theManager = theManager;
    }
    
    /**
     * Collects the firmware revision, model name, parallel unit count and event
     * selector of every datasource and returns the result of checkConfiguration().
     * Values that cannot be read are recorded as "" (firmware, model) or 0 
     * (parallel count).
     * @param oid the object id
     * @return the configuration status
     */
    @SuppressWarnings("unchecked")
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	// loop through the datasources and collect firmware, model, parallel count and event selectors
    	Vector dataSources = theManager.getAllDataSources();
    	
    	// Reused for each datasource; cleared before every read so a failed read cannot leave the
    	// previous value behind.
    	GetResult result = null;
    	String currentModel = "";
    	Vector EventSelector = new Vector();
    	// The models, fwVers and parral vectors gain exactly one entry per datasource, in
    	// datasource order, so the same index in each refers to the same unit.
    	Vector<String> models = new Vector<String>();
    	Vector<String> fwVers = new Vector<String>();
    	Vector<Integer> parral = new Vector<Integer>();

    	
    	Iterator it = dataSources.iterator();
   	 
   		while (it.hasNext()) {
   			IDataSource src = (IDataSource)it.next();
   				// Reset per datasource so a failed read here never carries over the value read
   				// from the previous datasource.
   				result = null;
   				currentModel = "";
   				try
   				{
   					result = src.get(Identification.FirmwareRevision.getObjectId());
   					if (result.getValue() != null) currentModel = result.getValue().toString();
   				} catch (CommunicationException e)
   				{
   					currentModel = "";
   				} 
   				catch (InvalidObjectIdException e)
   				{
   					currentModel = "";
   				}
   				// An unreadable firmware revision is still recorded as "" to keep this vector
   				// aligned with models and parral.
   				fwVers.add (currentModel);

   				currentModel = "";
   				try
   				{
   					result = src.get(Identification.ModelName.getObjectId());
   					if (result.getValue() != null) currentModel = result.getValue().toString();
   				} catch (CommunicationException e)
   				{
   					currentModel = "";
   				} 
   				catch (InvalidObjectIdException e)
   				{
   					currentModel = "";
   				}
   				// An unreadable model name is recorded as "" so every datasource keeps its slot.
   				models.add (currentModel);

				Integer parallelCount = 0;
				try
				{
				// A null value counts as 0. A null result or a value that is not an Integer escapes
				// this block as a runtime exception, because only the two checked exceptions are caught.
				Object c = src.get( OperatingStatus.ParallelUnitsCount.getObjectId() ).getValue();
				if (c != null) parallelCount = ( Integer ) c;
				} catch (CommunicationException e)
   				{
					parallelCount = 0;
   				} 
   				catch (InvalidObjectIdException e)
   				{
   					parallelCount = 0;
   				}
				// Added for every datasource, with 0 standing for an unreadable count.
				parral.add( parallelCount );
				
				try{
				// Unlike the other three values, event selectors are not one per datasource; a
				// failed read adds nothing.
				Object eventSelectorValue = src.get(Identification.EventSelector.getObjectId()).getValue();
				if (eventSelectorValue instanceof String) {
					LOGGER.debug("Event Selector as aString");
					// Each String selector is appended, so the list grows by one per datasource
					// that reports a String.
					EventSelector.add(eventSelectorValue);
						
				} else if (eventSelectorValue instanceof Vector) {
					LOGGER.debug("Event Selector as Vector");
					// a vector replaces the selectors collected so far
					EventSelector = (Vector)eventSelectorValue; 
				}
   				}catch (CommunicationException e)
   				{
   				} 
   				catch (InvalidObjectIdException e)
   				{
   				}
   		}// while
   		// The event selector vector may hold fewer entries than the other three, or only the last
   		// datasource's vector.
   		return checkConfiguration(models, fwVers, parral, EventSelector); 
    }
    
    /**
     * Returns the same result as get(oid); the index is ignored.
     * @param oid the object id
     * @param index the rendering specific index to the oid
     * @return the data for this oid
     */
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException
    {
    	// return the same get() for this rule
    	return get(oid);
    }
    
    /**
     * Returns the same result as get(oid); the value is ignored.
     * @param oid the object id
     * @param value the value used to select what data to return.
     * @return the data for this oid
     */
    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	// return the same get() for this rule
    	return get(oid);
    }
    
    /**
     * Setting is not supported by this rule; always throws an InvalidObjectIdException.
     * @param oid the object id
     * @param value the new data for this oid
     */
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	throw new InvalidObjectIdException();
    }
    	
    /**
     * Evaluates the collected models, firmware revisions, parallel unit counts and
     * event selectors of the components and returns the configuration status for 
     * this Aggregator architecture.
     */
    protected abstract GetResult checkConfiguration(Vector<String> Models, Vector<String> FwRevisions, Vector<Integer> parallelDevices , Vector<String> EventSelectors);
}
