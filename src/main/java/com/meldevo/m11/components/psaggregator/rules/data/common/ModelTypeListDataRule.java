package com.meldevo.m11.components.psaggregator.rules.data.common;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.PowerSourceManager;
import com.meldevo.m11.ds.powersource.Identification;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelTypeListDataRule implements IDataRule
{
    private static final Logger LOGGER = LogManager.getLogger(ModelTypeListDataRule.class);
    private AggregatorState theState;
    DataAggregatorRuleManager theManager;

    public ModelTypeListDataRule(AggregatorState aState)
    {
        theState = aState;
    }
    
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
    @SuppressWarnings("unchecked")
    public Iterator<ObjectId> getOids()
    {
        Vector v = new Vector();
        v.add(Identification.ModelNameList.getObjectId());
        return v.iterator();
    }
    
    /**
     * Returns a vector with the value of the passed in oid for every datasource.
     * A datasource with a communication error contributes "null"; other errors
     * are skipped.
     * @param oid the object id
     * @return the data for this oid
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	// loop through the datasources and get the models.  
    	Integer consensusServices = null;
    	
    	Vector dataSources = theManager.getAllDataSources();
    	
    	GetResult result = new GetResult();
    	// Holds one entry per datasource, except those that failed with an error other than
    	// CommunicationException.
    	Vector modelList = new Vector();
    	
    	Iterator it = dataSources.iterator();
    	 
     		while (it.hasNext()) {
     			IDataSource src = (IDataSource)it.next();
     			Vector thisModelList = null;
     			try
     			{
     				Object objValue = src.get(oid).getValue();
     				modelList.add(objValue);
     				
     			} catch (CommunicationException e)
     			{
    					// The literal string "null" keeps the datasource's slot, so positions
    					// still line up with the datasource order.
    					modelList.add("null");
     			} 
     			catch (Exception e)
     			{
     			}
     			
     		}// while
     	
    	result.setValue(modelList);
    	return result; 
    }
    
    /**
     * Returns the data of the first datasource for the passed in oid and index.
     * Throws a CommunicationException if there is no datasource.
     * @param oid the object id
     * @param index the rendering specific index to the oid
     * @return the data for this oid
     */
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException
    {
    	// Indexed and value reads go only to the first datasource, not to all of them.
    	IDataSource ds = theManager.getFirstDataSource();
    	if (ds != null)
    	{
	    	// just return the original data
	    	return ds.get(oid, index);
    	}
    	else
    	{
    		throw new CommunicationException("no datasource");
    	}
    }
    
    /**
     * Returns the data of the first datasource for the passed in oid and value.
     * Throws a CommunicationException if there is no datasource.
     * @param oid the object id
     * @param value the value used to select what data to return.
     * @return the data for this oid
     */
    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	IDataSource ds = theManager.getFirstDataSource();
    	if (ds != null)
    	{
	    	// just return the original data
	    	return ds.get(oid, value);
    	}
    	else
    	{
    		throw new CommunicationException("no datasource");
    	}
    }
    
    /**
     * Sets the model list.  The number of components is changed to the size of 
     * the list and every datasource whose model differs gets the new model.
     * Throws an InvalidValueException if the value is not a vector.
     * @param oid the object id
     * @param value the new data for this oid
     */
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	LOGGER.debug(">set" + oid);
    	SetResult result = new SetResult();
    	boolean success = true;
    
    	Vector contents;
    	// Any other oid skips all the work and returns a SetResult left in its default state.
    	if (Identification.ModelNameList.getObjectId().equals(oid))
        {
    		
    		if (value instanceof Vector) {
    			LOGGER.debug("set Models List");
    			contents =  (Vector) value;
    			PowerSourceManager psm = PowerSourceManager.getCurrentInstance(theState.getAggregatorIdx());
    			if (psm != null ) {
    				//change the number of components.
    				psm.setNumberOfComponents(contents.size());
    				psm.startComponents();
    			}
    			Vector dsAll = theManager.getAllDataSources();
    			Vector srResult = new Vector();
    			// One entry per position in the supplied list. dsAll must hold at least
    			// contents.size() datasources, or get(i) throws.
    			for (int i = 0; i < contents.size(); i++)
    			{
    				IDataSource src = (IDataSource)dsAll.get(i);
    				// Every element must be a String, or this cast throws.
    				String thisModelSet = (String)contents.get(i);
    				String thisModelGet = "";
    				thisModelGet = (String) (src.get(Identification.ModelNameList.getObjectId())).getValue();
    				if (!thisModelSet.equals(thisModelGet)) {
    					LOGGER.debug("change model");
    					// Only datasources whose model changed are set, so only those results
    					// count toward success.
    					srResult.add(src.set(Identification.ModelNameList.getObjectId(), thisModelSet));
    					
    				}
    			} // for
    			
    				Iterator it = srResult.iterator();
    				while (it.hasNext()) {
    					SetResult srNext = (SetResult)it.next();
    					// Any one failed set makes the whole result unsuccessful. When nothing
    					// changed, success stays true.
    					success &= srNext.wasSuccessful();
    				}
    			result.setSuccessful(success);
        	} else
        	{
        		throw new InvalidValueException("Expecting a vector here.");
        	} // is vector
        } // is the oid
    	LOGGER.debug("<set" + oid);
        return result;
    }

	@Override
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}
    
}
