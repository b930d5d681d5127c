package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  XPath-based DataModel implementation base on the Microlink data model.
 */
public abstract class AbstractXPathDataModel
{
	/**
	 * Base for data models that reach the device only through theMicroLinkSlave. Several checks
	 * below treat a null slave as "nothing supported" rather than failing.
	 */
	protected static Logger logger = LogManager.getLogger(AbstractXPathDataModel.class);
	protected IMicroLinkSlave theMicroLinkSlave = null;


	public AbstractXPathDataModel(IMicroLinkSlave microlink)
	{
		theMicroLinkSlave = microlink;
	}

	/**
	 * is this a LyncDSP UPS ?
	 * @return boolean result
	 */
	public boolean isLynxDSP()
	{
		// Defaults to false, so a communication failure reads as a non-LynxDSP device and the
		// exception is not passed on.
		boolean isLynxDSP = false;
    	try
		{
			isLynxDSP = theMicroLinkSlave.isLynxDSP();
		}
		catch (CommunicationException e)
		{
			logger.debug("isLynxDSP() - could not establish UPS type beacuse of a commnunication problem: ", e);
		}
    	return isLynxDSP;
	}

	// ---------------------------------------------------------------
	/**
	 * get data associated with Xpath query
	 * @param xPath
	 * @param optional, whether the usage needs to be present
	 * @return ArrayList<IUsageData>
	 */
	protected ArrayList<IUsageData> getDataUsingXPath(String xPath, boolean optional) throws DataModelException
	{
		// Results follow the order of the FQUNs the xpath resolves to. An xpath that matches
		// nothing gives an empty list, not an error; a communication failure while resolving it
		// is handled below.
		ArrayList<IUsageData> result = new ArrayList<IUsageData>();
		try
		{
			// retrieve associated FQUNs and try to get the data
			for (String fqun: theMicroLinkSlave.getFQUN(xPath))
			{
				result.add(theMicroLinkSlave.getData(fqun));
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Exception thrown in getDataUsingXPath(%s), Exception: %s", xPath, e));
			if (optional==false)
			{
				throw new DataModelException(String.format("Exception thrown in getData(%s), Exception: %s", xPath, e));
			}
			// When optional, any failure discards the values already read and returns null, not a
			// partial list. Callers must check for null as well as for an empty list.
			result = null;
		}
		return result;
	}

	/**
	 * set data associated with Xpath query
	 * @param xPath
	 * @param data
	 */
	protected void setDataUsingXPath(String xPath, Object data) throws DataModelException
	{
		// Every FQUN matching the xpath gets the same data. No match is a silent no-op. A failure
		// part-way leaves the earlier writes applied.
		try
		{
			// retrieve associated FQUNs and try to set the data
			for (String fqun: theMicroLinkSlave.getFQUN(xPath))
			{
				theMicroLinkSlave.setData(fqun, data);
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("Exception thrown in setDataUsingXPath(%s,%s), Exception: %s", xPath, data, e));
			throw new DataModelException(String.format("Exception thrown in setData(%s,%s), Exception: %s", xPath, data, e));
		}
	}
	
	/**
	 * Set only one data associated with Xpath query.
	 * @param xPath
	 * @param data object
	 * @throws DataModelException
	 */
	protected void setOneDataUsingXPath(String xPath, Object data) throws DataModelException
	{
		try 
		{
			String[] fqunArray = getFQUNUsingXPath(xPath);
			// Zero or several matches are rejected before anything is written. This is the
			// difference from setDataUsingXPath, which writes to all of them.
			if (fqunArray.length != 1)
			{
				throw new DataModelException("Expected one usage, got " + fqunArray.length);
			}
			theMicroLinkSlave.setData(fqunArray[0], data);
		}
		catch(Exception e)
		{
			logger.error(String.format("Exception thrown in setDataUsingXPath(%s,%s), Exception: %s", xPath, data, e));
			// The count check's DataModelException is caught here too, so it comes back wrapped a
			// second time in a new message.
			throw new DataModelException(String.format("Exception thrown in setData(%s,%s), Exception: %s", xPath, data, e));
		}
	}
	
	/**
	 * set one data using Full Path Unique Name
	 * @param fqun
	 * @param data
	 * @throws DataModelException
	 */
	protected void setDataUsingFQUN(String fqun, Object data) throws DataModelException
	{
		try
		{
			theMicroLinkSlave.setData(fqun, data);
		}
		catch (Exception e)
		{
			logger.error(String.format("Exception thrown in setDataUsingFQUN(%s,%s), Exception: %s", fqun,data, e));
			throw new DataModelException(String.format("Exception thrown in setDataUsingFQUN(%s,%s), Exception: %s", fqun,data,e));
		}
	}

	/**
	 * The display decimal point location of a binary point integer usage, null for other usages.
	 */
	protected Integer getUsageDecPointLocationUsingFQUN(String fqun)
	{
		Integer decPoint = null;
		try
		{
			IUsageDescriptor desc = theMicroLinkSlave.getUsageDescriptor(fqun);
			if (desc instanceof IBinaryPointIntegerDescriptor)
			{
				decPoint = ((IBinaryPointIntegerDescriptor)desc).getDisplayDecPointLocation();
			}
		}
		catch (Exception e)
		{
			logger.error("Problem getting precision for " + fqun + " Exception: " + e);
		}
		return decPoint;
	}

	// --------------------------------------------------------------------------
	/**
	 * get descriptor associated with Xpath query
	 * @param xPath
	 * @return ArrayList<IUsageDescriptor>
	 */
	protected ArrayList<IUsageDescriptor> getDescriptorsUsingXPath(String xPath)
	{

		ArrayList<IUsageDescriptor> result = new ArrayList<IUsageDescriptor>();

		// A null xpath yields an empty list without querying the device.
		if (xPath != null) 
		{
			try 
			{
				// retrieve associated FQUNs and try to get the descriptor
				for (String fqun: getFQUNUsingXPath(xPath))
				{
					result.add(theMicroLinkSlave.getUsageDescriptor(fqun));
				}
			}
			catch (CommunicationException e) 
			{
				// Only CommunicationException is caught. Descriptors fetched before the failure
				// stay in the returned list.
				logger.error("Problem retrieving usage descriptor from uL slave"+ e);
			}
		} 
		else 
		{
			if (M11Debug.Development) logger.debug("getDescriptor() - null usage passed in");
		}
		return result;

	}
	
	/**
	 * Return one usage descriptor associated with Xpath query.
	 * @param xPath
	 * @return the usage descriptor matching the xpath.
	 * @throws DataModelException
	 */
	protected IUsageDescriptor getOneDescriptorUsingXPath(String xPath) throws DataModelException
	{
		try
		{
			String[] fqunArray = getFQUNUsingXPath(xPath);
			if (fqunArray.length != 1)
			{
				throw new DataModelException("Expected one usage, got " + fqunArray.length);
			}
			IUsageDescriptor descr = theMicroLinkSlave.getUsageDescriptor(fqunArray[0]);
			if (descr == null)
			{
				throw new DataModelException("No descriptor returned for " + xPath);
			}
			return descr;
		}
		catch(DataModelException e)
		{
		    // Rethrown unchanged so the count and null-descriptor messages are not wrapped again
		    // by the generic handler below.
		    throw e;
		}
		catch(Exception e)
		{
			logger.error(String.format("Exception thrown in getOneDataUsingXPath(%s), Exception: %s", xPath, e));
			throw new DataModelException(String.format("Exception thrown in getData(%s), Exception: %s", xPath, e));
		}

	}
	
	/**
	 *	Return a descriptor based on one FQUN, if the device doesn't support the uL2 command
	 * @param fqun
	 * @return the descriptor, or null if it could not be retrieved
	 */
	protected IUsageDescriptor getOneDescriptor(String fqun)
	{
		// Null signals any failure; the error is logged, not thrown, so callers test for null.
		IUsageDescriptor usageDescr = null;
		try
		{
			usageDescr  = theMicroLinkSlave.getUsageDescriptor(fqun);
		}
		catch (Exception e)
		{
			logger.error(String.format("Exception thrown in getOneDescriptor(%s), Exception: %s", fqun, e));
		}
		return usageDescr;
	}
   	// --------------------------------------------------------------------------
	/**
	 *  get list of enabled usages descriptor associated with Xpath
	 *  Return a map that contains the jump number and the associated name (string)
	 *  for each bit that is set in the value and present in the mask (or in maxValueOverride).
	 * 
	 *  Enabled means the value in the bitfield is one. This is not the same as being selected. For bitfields,
	 *  'selected' means the value is in the currently set bitfield value. 'Enabled' means the value is in the
	 *  'can be set' standard bitfield, or optionally the maxValueOverride can be used to indicate which
	 *  bits have values 'enabled'.
	 *  
	 *  This can also be thought of as: the dataValue must have a bit set in the 'enabled' mask in order for the
	 *  bit value to exists in the associated usage.
	 * 
	 * @param xPath
	 * @param used to override the mask to check against for storing jump numbers & names
	 * @return a hashmap containing key=jump number, value=jump name 
	 */
	protected Map<Integer, String> getSelectedUsageValueNamesUsingXPath(String xPath, Integer maxValueOverride)
	{
		
		logger.trace("Called getSelectedUsageValueNamesUsingXPath");
		// Only the first descriptor and the first data element are examined, even if the xpath
		// matches several usages. Any failure, including a mandatory read that throws, ends in an
		// empty map.
		Map<Integer, String> returnList = new HashMap<Integer, String>();
		try
		{
			// the usage value returned, as well as the descriptor
			ArrayList<IUsageDescriptor> descriptor = getDescriptorsUsingXPath(xPath);
			// need a descriptor and a value (we need the bit definitions and the currently selected value)
			ArrayList<IUsageData> data = getDataUsingXPath(xPath, false);
            // check for data and descriptor
			if ((descriptor.size() > 0) && (data.size() > 0))
			{
				if ((descriptor.get(0) instanceof MicroLinkBitFieldDescriptor) && (data.get(0) instanceof MicroLinkBitFieldUsageData))
				{
					MicroLinkBitFieldDescriptor bitFields = (MicroLinkBitFieldDescriptor)descriptor.get(0);
					MicroLinkBitFieldUsageData usageData = (MicroLinkBitFieldUsageData)data.get(0);
					// the descriptor mask tell us which bits can be selected
					long mask = bitFields.getMask();
					// want to override the mask? This is used in the LynxDSP UPS model,
					// in which the jump list is filtered based on the configured input
					// voltage.
					if (null != maxValueOverride)
					{
						// The override replaces the descriptor mask rather than narrowing it.
						// Example: current value 0b0110 with override 0b0011 keeps only index 1.
						mask = maxValueOverride.intValue();
					}
                    // this is the currently selected bits
					Long bitsValue = usageData.toLong();
					assert(bitsValue != null);
					List<IValue> valueList = bitFields.getValueList();
					for (int i = 0; i < valueList.size(); i++)
					{
						IValue valueObj = valueList.get(i);
						// The bit tested comes from the value's index, e.g. index 2 gives mask2 =
						// 4.
						long mask2 = 1 << valueObj.getIndex();
						// A value is kept only if its bit is set both in the current value and in
						// the mask.
						if ((((bitsValue.longValue() & mask2) == mask2) && ((mask & mask2) == mask2)))
						{
							returnList.put(valueObj.getIndex(),valueObj.getName());
						}
					}
				}

			}
		}
		catch (Exception ex)
		{
			logger.error("Exception while building BitField list: "+ ex.getMessage());
		}
		return returnList;
	}
	

	/**
	 *  get one Usage descriptor based on the  List of enabled usages descriptor associated with an fqun
	 *   It returns a map that contains the jump number and the associated name (string)
	 *   for each bit that is set in the value and present in the descriptor mask.
	 *
	 *   This is a wrapper method for getSelectedUsageValueNamesUsingFQUN(fqun, null)
	 *
	 * @param fqun
	 * @return a hashmap containing key=jump number, value=jump name
	 */
	protected Map<Integer, String> getSelectedUsageValueNamesUsingFQUN(String fqun)
	{
		return getSelectedUsageValueNamesUsingFQUN(fqun, null);
	}

	/**
	 *  get one Usage descriptor based on the  List of enabled usages descriptor associated with an fqun
	 *   It returns a map that contains the jump number and the associated name (string)
	 *   for each bit that is set in the value and present in the mask (or in maxValueOverride).
	 *
	 * @param fqun
	 * @param maxValueOverride is used to check against the setting value
	 *        its purpose is to override the mask from the uLDevice when
	 *        filtering based on the LynxDSP UPS Model
	 * @return a hashmap containing key=jump number, value=jump name
	 */
	protected Map<Integer, String> getSelectedUsageValueNamesUsingFQUN(String fqun, Integer maxValueOverride)
	{

		logger.trace("Called getSelectedUsageValueNamesUsingFQUN");
		Map<Integer, String> returnList = new HashMap<Integer, String>();
		try
		{
			// the usage value returned, as well as the descriptor
			IUsageDescriptor descriptor = getOneDescriptor(fqun);
			// need a descriptor and a value (we need the bit definitions and the currently selected value)
			IUsageData data = getOneUsage(fqun, true);
            // check for data and descriptor
			if ((descriptor instanceof MicroLinkBitFieldDescriptor) && (data instanceof MicroLinkBitFieldUsageData))
			{
				MicroLinkBitFieldDescriptor bitFields = (MicroLinkBitFieldDescriptor)descriptor;
				MicroLinkBitFieldUsageData usageData = (MicroLinkBitFieldUsageData)data;
				// the descriptor mask tell us which bits can be selected
				long mask = bitFields.getMask();
				// want to override the mask? This is used in the LynxDSP UPS model,
				// in which the jump list is filtered based on the configured input
				// voltage.
				if (null != maxValueOverride)
				{
					// As in the xpath variant, the override replaces the mask outright.
					mask = maxValueOverride.intValue();
				}
                // this is the currently selected bits
				Long bitsValue = usageData.toLong();
				assert(bitsValue != null);
				List<IValue> valueList = bitFields.getValueList();
				for (int i = 0; i < valueList.size(); i++)
				{
					IValue valueObj = valueList.get(i);
					long mask2 = 1 << valueObj.getIndex();
					if ((((bitsValue.longValue() & mask2) == mask2) && ((mask & mask2) == mask2)))
					{
						returnList.put(valueObj.getIndex(),valueObj.getName());
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Exception while building BitField list: "+ ex.getMessage());
		}
		return returnList;
	}
    //-------------------------------------------------------------
	/**
	 * get the min or max value for a range or string or enumeration
	 * But WARNING do not use it in bitfield as the max value is not 0xFFFFFFFF (one value per cascade link)
	 * @param the usage to be use for the request
	 */
	protected Integer getUsageMinOrMaxAsInteger(String xpath, boolean minValue)
	{
		logger.trace("Called getUsageMinAsInteger with XPath: " + xpath + ", isMin: " + minValue);
		Integer result = null;
		Double value = getUsageMinOrMaxAsDouble(xpath, minValue);
		if (null != value)
		{
			// intValue truncates toward zero, e.g. a max of 2.9 becomes 2.
			result = value.intValue();
		}
		return result;
	}
	/**
	 * get the min or max value for a range or string or enumeration
	 * But WARNING do not use it in bitfield as the max value is not 0xFFFFFFFF (one value per cascade link)
	 * @param the usageObject to be use for the request
	 */
	protected Double getUsageMinOrMaxAsDouble(String xpath, boolean minValue)
	{
		logger.trace("Called getUsageMinOrMaxAsDouble with XPath: " + xpath + ", isMin: " + minValue);
		Double value = null;
        // extract the fqun
		try
		{
			ArrayList<IUsageDescriptor> descr = getDescriptorsUsingXPath(xpath);
			// if more than one match, MUST return null (descr.size() == 1)
			if (descr.size() == 1)
			{
				IUsageDescriptor uDescr = descr.get(0);
				if (uDescr instanceof IEnumerationDescriptor) // for enum return the max value or the min vale
				{
					IEnumRange enumR = ((IEnumerationDescriptor)uDescr).getEnumRange();
					if (null != enumR)
					{
						if (minValue)
                        {
                            value = (double)enumR.getStartIndex();
                        }
                        else
                        {
                            value = (double)enumR.getEndIndex();
                        }
					}
				}
				else if (uDescr instanceof IBinaryPointIntegerDescriptor) // for numeric return the max value or the min vale
				{
					if (minValue)
                    {
                        value = ((IBinaryPointIntegerDescriptor)uDescr).getMin();
                    }
                    else
                    {
                        value = ((IBinaryPointIntegerDescriptor)uDescr).getMax();
                    }
				}
				else if (uDescr instanceof IStringDescriptor) // for string return the max value
				{
					if (minValue) // there is no data type uL2 for min so it is always 0 length
	                {
	                    value = 0.0;
	                }
	                else
	                {
	                	// The max for a string is its declared size.
	                	value = (double)( ((IStringDescriptor)uDescr).getSize());
	                }
				}
			}
		}
		catch(Exception e)
		{
			logger.error("Problem getting min or max value: + " + e);
		}
		return value;
	}

   	/**
	 * get the unique FQUN based on XPath
	 * @param xpath
	 * @return the unique FQUN
	 */
	protected String[] getFQUNUsingXPath(String xPath)
	{
		// Empty by default, so a communication failure looks the same as an xpath with no match.
		String[] fqun = new String[0];
		try
		{
			fqun = theMicroLinkSlave.getFQUN(xPath);
		}
		catch (CommunicationException e)
		{
			logger.debug("Unable to retieve FQUN's: ", e);
		}
		return fqun;
	}

	/**
	 * get data associated with Xpath and convert to integer
	 * @param xPath
	 * @param optional
	 * @return data
	 * @throws DataModelException
	 */
	protected Integer getOneUsageByXPathAsInteger(String xPath, boolean optional) throws DataModelException
	{
		Integer result=null;
		IUsageData data = getOneUsageByXPath(xPath,optional);
		if(data!=null)
		{
			// Unlike getInteger, isDataPresent is not checked here.
			result = data.toInteger();
		}
		return result;
	}

	/**
	 * get data associated with FQUN and convert to integer
	 * @param fqun
	 * @param optional
	 * @return data
	 * @throws DataModelException
	 */
	protected Integer getInteger(String fqun, boolean optional) throws DataModelException
	{
		logger.debug("Called getInteger");
		Integer result=null;
		IUsageData data = getOneUsage(fqun,optional);
		// Absent data gives null rather than a conversion of an empty usage.
		if(data!=null && data.isDataPresent())
		{
			result = data.toInteger();
		}
		return result;
	}

	/**
	 * get data associated with FQUN and convert to string
	 * @param fqun
	 * @return string
	 */
	protected String getString(String fqun, boolean optional) throws DataModelException
	{
		logger.debug("Called getString");
		String result=null;
		IUsageData data = getOneUsage(fqun,optional);
		if(data!=null && data.isDataPresent())
		{
			result = data.toString().trim();
		}
		return result;
	}

	/**
	 * get the first usage value using XPath id and convert to long
	 * Not a good idea if this Xpath id returns an arrrayList > 1
	 * @param xPath
	 * @return one usage as Long (or null if not found)
	 */
	protected Long getFirstUsageByXPathAsLong(String xPath) throws DataModelException
	{
		Long result=null;
		IUsageData data=null;
		// get data using xPath
		ArrayList<IUsageData> dataArray = getDataUsingXPath(xPath,false);
		// we want to retrieve the first one
		if (null != dataArray && dataArray.size()!=0)
		{
			data = dataArray.get(0);
			if(data!=null)
			{
				result = data.toLong();
			}
		}
		return result;
	}

	/**
	 * get data associated with Xpath and convert to String
	 * @param xPath
	 * @param optional
	 * @return one usage as String (or null if not found)
	 * @throws DataModelException
	 */
	protected String getOneUsageByXPathAsString(String xPath,boolean optional) throws DataModelException
	{
		String result=null;
		IUsageData data = getOneUsageByXPath(xPath,optional);
		if(data!=null)
		{
			result = data.toString().trim();
		}
		return result;
	}

	/**
	 * Returns the Date corresponding to the uL date value returned by the Usage using its XPath
	 * @param xpath of the usage we want te value
	 * @param optional to say if the xPath result to one instance (mandatory) or zero/more than 1 (optional)
	 * @return
	 */
	protected Date getOneUsageByXPathAsDate(String xPath, boolean optional ) throws DataModelException
	{
		Date result=null;
		IUsageData data = getOneUsageByXPath(xPath,optional);
		if(data!=null)
		{
		    Date d = Utils.convertuLDateToJavaDate(data.toInteger());
		    // A value that does not convert to a date counts as missing. It throws only when
		    // mandatory; otherwise it returns null.
		    if (null==d && optional==false)
		    {
		        throw new DataModelException("One instance of usage was not found: " + extractUsage(xPath));
		    }
		    
			result = d;
		}
		return result;
	}

	/**
	 * Returns the Date corresponding to the uL date value returned by the Usage
	 * @param fqun of the usage we want te value
	 * @param optional to say if the xPath result to one instance (mandatory) or zero/more than 1 (optional)
	 * @return date
	 */
	protected Date getDate(String fqun, boolean optional ) throws DataModelException
	{
		logger.debug("Called getDate");
		Date result=null;
		IUsageData data = getOneUsage(fqun,optional);
		if(data!=null)
		{
		    // Same conversion rule as getOneUsageByXPathAsDate, but the lookup is by FQUN.
		    Date d = Utils.convertuLDateToJavaDate(data.toInteger());
		    if (null==d && optional==false)
		    {
		        throw new DataModelException("One instance of usage was not found: " + fqun);
		    }
		    
			result = d;
		}
		return result;
	}
	/**
	 * helper method to check if a bit is set in a mask for any BF
	 * @param bf (fqun)
	 * @param bit integer
	 * @return true if bit set
	 */
    protected boolean isBitPresentInBFBitmask(String fqun, int bit)
    {
	   	boolean isBitSet = false;
	   	if(theMicroLinkSlave==null)
	   	{
	   		return isBitSet;
	   	}
	   	try
        {
            IUsageDescriptor descr = theMicroLinkSlave.getUsageDescriptor(fqun);
            if( descr instanceof IBitFieldDescriptor)
            {
            	long mask = ((IBitFieldDescriptor) descr).getMask();
                // check if the bit is present masked using the descriptor
                isBitSet = ( (mask & bit) == bit);
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("isBitPresentInBF(BF: %s, bitvalue: %d) - mask reoprted is: %d result = %b",fqun,bit,mask,isBitSet));
                }
            }
            else
            {
                if(logger.isDebugEnabled()) logger.debug(String.format("isBitPresentInBF(%s) - could not retrieve the BF descriptor",fqun));
            }
        }
        catch (CommunicationException e)
        {
        	logger.error(String.format("isBitPresentInBF(%s) - could not retrieve the BF descriptor",fqun));
        }
	   	return isBitSet;
    }
	/**
	 * helper method to check if a bit is set in the current value of any BF
	 * @param bf (fqun)
	 * @param bit integer
	 * @return true if bit set
	 */
	protected boolean isBitSetInBF(String fqun, int bit)
	{
		boolean isBitSet = false;
		try
		{
			IUsageData usage = theMicroLinkSlave.getData(fqun);
			if( usage instanceof MicroLinkBitFieldUsageData)
			{
				// check if the bit is present
				isBitSet = ( (usage.toInteger() & bit) == bit);
			}
			else
			{
				logger.debug("BF not present or usage type not returned: "+ fqun);
			}
		}
		catch (CommunicationException e)
		{
            logger.error("Could not retrieve BF: "+ fqun);
		}
		return isBitSet;
	}

	/**
	 * helper method to check if a bit is set in a mask for any BF
	 * @param bf (xpath query)
	 * @param bit integer
	 * @return true if bit set
	 * @throws DataModelException
	 */
	protected boolean isBitPresentInBFByXPath(String xPath, int bit) throws DataModelException
	{
		boolean isBitSet = false;
		if(theMicroLinkSlave==null)
		{
			return isBitSet;
		}
        // extract the usage
		ArrayList<IUsageDescriptor> descrList = getDescriptorsUsingXPath(xPath);
		// Only the first descriptor is used when several match.
		if(descrList.size()>1)
		{
			logger.warn("More than one descriptor for this XPath query, using the first match: "+ xPath);
		}

		// Unlike the FQUN version, having no descriptor throws instead of returning false.
		if( descrList.size() == 0) {
			logger.error("No usage in memory map for this xpath: "+ xPath);
			throw new DataModelException("No usage in memory map for this xpath: "+ xPath);
		}

		IUsageDescriptor descr = descrList.get(0);
		if( descr instanceof IBitFieldDescriptor)
		{
			// descriptor is bitfield based, check if we have to mark this
			long mask = ((IBitFieldDescriptor) descr).getMask();

			// check if the bit is present
			isBitSet = ( (mask & bit) == bit);
			if(logger.isDebugEnabled())
			{
				logger.debug(String.format("isBitPresentInBF(BF: %s, bitvalue: %d) - mask reoprted is: %d result = %b",xPath,bit,mask,isBitSet));
			}
		}
		else
		{
			if(logger.isDebugEnabled()) logger.debug(String.format("isBitPresentInBF(%s) - could not retrieve the BF descriptor",xPath));
		}
		return isBitSet;
	}

	/**
	 * check that the Xpath query resolves to exactly one usage descriptor
	 * @param xPath to check
	 * @return true if exactly one descriptor is found
	 */
	protected synchronized boolean isOneDescriptorSupported(String xPath)
	{
		boolean isSupported = false;
	    if(theMicroLinkSlave==null)
	    {
	        return isSupported;
	    }
		try {
			// Throws on zero or several matches, on a null descriptor, or on a read failure. All
			// of these map to false.
			getOneDescriptorUsingXPath(xPath);
			isSupported = true;
		} catch (DataModelException e) {
			logger.debug("More or less than one descriptor for "+ xPath+": "+e);
		}
		return isSupported;
	}

	/** get a list of usage by Xpath query and check the size of that list
	 * @param xPath to check
	 * @return
	 */
	protected synchronized boolean isDescriptorSupported(String xPath)
	{
		boolean isSupported = false;
		if(theMicroLinkSlave==null)
		{
			return isSupported;
		}
		ArrayList<IUsageDescriptor> descriptors = getDescriptorsUsingXPath(xPath);
		// True when at least one descriptor matches, so several matches still count as supported.
		if( descriptors != null && descriptors.size()>0)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Usage based on following XPath query is present: "+ xPath);
			}
			isSupported = true;
		}
		else
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Usage based on following XPath query is NOT present: "+ xPath);
			}
		}
		return isSupported;
	}


	/** get one usage descriptor by FQUN, if the device doesn't support the uL2 command
	 * @param fqun
	 * @return
	 */
	protected synchronized boolean isOneDescriptorSupportedFQUN(String fqun)
	{
		boolean isSupported = false;
		if(theMicroLinkSlave==null)
		{
			return isSupported;
		}
		// retrieve one usage descriptor
		IUsageDescriptor uDescr = getOneDescriptor(fqun);
		if (uDescr != null)
		{
			isSupported = true;
		}
		else
		{
			logger.debug("More or less than one descriptor for "+ fqun);
		}
		return isSupported;
	}

    /**
     * helper method to get one usage data by FQUN (Fully Qualified Unique Name)
     * @param fqun the name
     * @param optional true if the usage is not mandatory
     */
    private IUsageData getOneUsage(String fqun, boolean optional) throws DataModelException
    {
    	IUsageData data=null;
    	logger.trace("Getting: "+ fqun);
    	try
    	{
    		data = theMicroLinkSlave.getData(fqun);
    	}
    	catch (CommunicationException e)
    	{
    		// a communication failure is handled as missing data below
    	}

		// A communication failure is treated the same as absent data. It throws only when the
		// usage is mandatory.
		if(data==null)
		{
			if (optional==false)
			{
				throw new DataModelException("One instance of usage was not found: " + fqun);
			}
			else
			{
				logger.debug("Returning as one instance of usage was not found: "+ fqun);
			}
		}
		return data;
    }
    /*
     * Multiple usages may return the same data usingXPath
     */
	private IUsageData getOneUsageByXPath(String xPath, boolean optional) throws DataModelException
	{
		IUsageData result = null;

		// extract the usage
		String usage = extractUsage(xPath);

		logger.trace("Getting: "+ usage);

		// get data using xPath
		ArrayList<IUsageData> dataArray = getDataUsingXPath(xPath,optional);
		// Exactly one non-null element is required. Several matches count as missing, like none.
		if (null != dataArray && dataArray.size()==1 && dataArray.get(0)!=null)
		{
			result = dataArray.get(0);
		}
		else
		{
			if (optional==false)
			{
				throw new DataModelException("One instance of usage was not found: " + usage);
			}
			else
			{
				logger.debug("Returning as one instance of usage was not found: "+ usage);
			}
		}
		return result;
	}

	/**
	 * extract Usage name in the XPath query
	 * @param xPath
	 * @return usage from the Xpath query (ex: next //usage:0x00840010 would return usage:0x00840010)
	 */
    private String extractUsage(String xPath)
    {
        // extract the usage
		String usage=xPath;
		// Example: "//usage:0x00840010" gives "usage:0x00840010". If "usage" is absent, or starts
		// the string at position 0, the whole xpath is returned.
		int startPosUsage=xPath.indexOf("usage");
		if ( startPosUsage > 0)
		{
			usage = xPath.substring(startPosUsage);
		}
		return usage;
    }
}
