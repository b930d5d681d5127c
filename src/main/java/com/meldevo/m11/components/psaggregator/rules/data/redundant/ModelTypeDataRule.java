package com.meldevo.m11.components.psaggregator.rules.data.redundant;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.Identification;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class ModelTypeDataRule implements IDataRule
{
	private static final String kMultiSmartUpsRTModelName = "Redundant Smart-UPS RT";
	private static final String kMultiMStarModelName = "Redundant MGE Galaxy 300";
	private static final String kMultiSmartUpsModelName = "Redundant Smart-UPS";
	private static final String kMultiSymmetraModelName = "Redundant Symmetra";
	private static final String kMultiGalaxyModelName = "Redundant Galaxy";
	private static final String kMultiGalaxy7000ModelName = "Redundant Galaxy 7000";
	private static final String kMultiSmartUpsSRTModelName = "Redundant Smart-UPS SRT";
	private static final String kMultiSmartUpsSRCModelName = "Redundant Smart-UPS SRC";
	
	private static final String kGalaxyModelType = "GALAXY";
	private static final String kSymmetraModelType = ".*SYMMETRA.*";
	private static final String kSmartUpsRTMicrolinkModelType = "SMART-UPS RT";
	private static final String kSmartUpsRCModelType = "SMART-UPS RC";
	private static final String kIBMMicroLinkModelType = "IBM UPS\u0001";
	private static final String kGalaxy7000ModelType = "GALAXY 7\\d\\d\\d.*";
	private static final String kMStarType = "MGE GALAXY 3\\d\\d.*";
	private static final String kSmartUpsSRTModelType = ".*SMART-UPS SRT.*";
	private static final String kSmartUpsSRCModelType = ".*SMART-UPS SRC.*";
	
	private DataAggregatorRuleManager theManager;
	
	public Iterator<ObjectId> getOids()
	{
		Vector<ObjectId> supported = new Vector<ObjectId>();
		supported.add(Identification.ModelName.getObjectId());
		return supported.iterator();
	}

	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException,
			CommunicationException 
	{
		GetResult result = null;
        String theModelName = null;
        String model = "";
        
        IDataSource theDataSource = theManager.getFirstDataSource();
        
        if (theDataSource != null)
        {
        	result = theDataSource.get(anObjectId);
        	if (!result.hasError() && result.getValue() instanceof String)
        	{
        		model = (String)result.getValue();
        		model = model.toUpperCase();
        	}
        }
		if (Pattern.matches(kMStarType, model.toUpperCase()))
		{
			theModelName = kMultiMStarModelName;
		}
		else if (Pattern.matches(kGalaxy7000ModelType, model.toUpperCase()))
		{
			theModelName = kMultiGalaxy7000ModelName;
		}
		else if (model.toUpperCase().indexOf(kGalaxyModelType) >= 0)
		{
			theModelName = kMultiGalaxyModelName;
	    }
	    else if  (model.toUpperCase().indexOf(kSmartUpsRTMicrolinkModelType) >= 0 || 
	    		  model.toUpperCase().indexOf(kSmartUpsRCModelType) >= 0 ||
	    		  model.toUpperCase().indexOf(kIBMMicroLinkModelType) >= 0 )
	    {
	    	theModelName = kMultiSmartUpsRTModelName;
	    }
	    else if (Pattern.matches(kSymmetraModelType, model.toUpperCase()))
	    {
	    	theModelName = kMultiSymmetraModelName;
	    }
	    else if (Pattern.matches(kSmartUpsSRTModelType, model.toUpperCase()))
	    {
	    	theModelName = kMultiSmartUpsSRTModelName;
	    }
	    else if (Pattern.matches(kSmartUpsSRCModelType, model.toUpperCase()))
	    {
	    	theModelName = kMultiSmartUpsSRCModelName;
	    }
	    else
	    {
	    	theModelName = kMultiSmartUpsModelName;
	    }
	  
		result = new GetResult();
		result.setValue(theModelName);
		
		return result;
	}
	
	public GetResult get(ObjectId anObjectId, int aGetType)
			throws InvalidObjectIdException, CommunicationException 
	{
		GetResult result = new GetResult();
		Object result_val = null;
		switch (aGetType)
		{
		case 0:
			return get(anObjectId);
		
		case 1:
			result_val = Availability.AVAILABLE;
			break;
		case 2:
			result_val = null;
			break;
		case 3:
			result_val = new StringFormatter();
			break;
		default:
			result.setError();
			break;
		}
		
		result.setValue(result_val);
		
		return result;
	}

	public GetResult get(ObjectId anObjectId, Object aValue)
			throws InvalidObjectIdException, 
			CommunicationException, InvalidValueException {
		
		throw new InvalidObjectIdException();
	}

	public SetResult set(ObjectId anObjectId, Object aValue)
			throws InvalidObjectIdException,
			CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
	}

	public void setDataAggregatorRuleManager(
			DataAggregatorRuleManager aManager) 
	{
		theManager = aManager;
	}
}
