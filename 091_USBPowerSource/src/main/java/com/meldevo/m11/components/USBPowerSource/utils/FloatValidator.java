package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.DEBUG;

/**
 A validator object which tests against a range of float values. There are two constructors, one which
 accepts literal low and high values. The other form uses an instance of the device to discover these
 values by 'querying' the range from the device.
 */
public class FloatValidator
	extends BaseValidator
	implements IValidator
{
	private float theMax = 0;
	private float theMin = 0;
	/**
	 * Stays false until a range query succeeds, so a failed query is retried on every validation.
	 */
	private boolean theRangeSuccessfullyQueriedFlag;
	private ObjectId theObjectId;
	private IDeviceTranslator theDT;
	
/**
 * Literal bounds; both are inclusive.
 */
public FloatValidator(float inMin, float inMax){
	
	theMax = inMax;
	theMin = inMin;
	
}

	/**
		Construct an object, and then query for the range when this object is instructed to make determination
		on min or max value. Generally, this is done at queryTime for the specific object.
	@param inObjectId objectid to query range for
	*/
public FloatValidator(IDeviceTranslator inDT, ObjectId inObjectId){
	
	// The bounds stay at 0 until the device range is read, so before that only 0 passes.
	theObjectId = inObjectId;
	theDT = inDT;
	
}
	/**
		Determine if a given value is allowable, given the rules in this validator
	@param inObj the object to test
	@return true if valid for this object
	*/
public boolean validateValue(Object inObj){
	
	if (inObj == null || !(inObj instanceof Float))
		return false;

	// if we're going to query for the range -- and if we've not done so -- now we will 
	determineMinMax();

	float value = ((Float)inObj).floatValue();
	
	if (value < theMin || value > theMax){
		DEBUG.Trace("FloatValidator - discarding " + Float.toString(value));
		
		return false;
	}
	else
		return true;	
}
/**
 * Queries the min and max values from the device, once, if this validator was built for a device.
 */
private void determineMinMax() {
	// if our range is begin queried, and once it can be queried, do so here
	if (!theRangeSuccessfullyQueriedFlag && theDT != null && theObjectId != null) {
		Integer[] result = null;
		try {
			// Any failure, including a result that is not an Integer array, is swallowed and
			// leaves the bounds as they were.
			result = (Integer[])theDT.queryRange(theObjectId.toString());
		} catch (Exception e) 
			{
			}
		// The result is taken as low then high, as the queryRange contract orders it.
		if (result != null && result.length == 2) {
			theMin = result[0].floatValue();
			theMax = result[1].floatValue();
			theRangeSuccessfullyQueriedFlag = true;
		}	
	}
}
}
