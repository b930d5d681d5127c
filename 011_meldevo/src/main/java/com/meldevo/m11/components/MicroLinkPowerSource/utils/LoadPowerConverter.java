/*
 * Converts a device load reading in watts into percent of the UPS rating. The rating comes from
 * the digits of the model value queried through the device translator, with
 * output-voltage-specific ratings for a 3000 model. If the rating can't be found, the raw reading
 * is returned unchanged. Converting back only truncates the Float to an Integer.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Hashtable;

public class LoadPowerConverter extends BaseConverter implements IConverter
{
    /**
     * Ten to the zero is 1, so scaling never changes the value.
     */
    private final static Integer theExponent = new Integer(0); // no exponent required for this value
    private ObjectId theModelOid = null;
    private ObjectId theOutputVoltageOid = null;
    private IDeviceTranslator theDeviceTranslator = null;
    private Hashtable<String, Float> the3000VARatingTable = new Hashtable<String, Float>();

    public LoadPowerConverter(IDeviceTranslator dt, ObjectId model, ObjectId outputVoltage)
    {
        theModelOid = model;
        theOutputVoltageOid = outputVoltage;
        theDeviceTranslator = dt;

        // Ratings used instead of 3000 when the output voltage reads exactly "100", "110", "120"
        // or "127".
        the3000VARatingTable = new Hashtable<String, Float>();
        the3000VARatingTable.put((new Integer(100)).toString(), new Float(2200));
        the3000VARatingTable.put((new Integer(110)).toString(), new Float(2400));
        the3000VARatingTable.put((new Integer(120)).toString(), new Float(2650));
        the3000VARatingTable.put((new Integer(127)).toString(), new Float(2800));
    }

    public Object convertToComponentFormat(IUsageData value) throws InvalidValueException
    {
        if (null == value)
            throw new InvalidValueException();

        if (value.toLong() != null)
        {
            // apply exponent
            Float mydata = new Float(value.toLong().floatValue());
            Double exponentValue = new Double(Math.pow(10, theExponent.doubleValue()));
            Float componentValue = new Float(mydata.floatValue() * exponentValue.floatValue());

            // load W (consumption) / VA (rating) * 100.0
            // load consumption is the value in the slave
            // load rating is parsed from the model value
            try
            {
                IUsageData iTemp;
                iTemp = theDeviceTranslator.queryDevice(theModelOid.toString());
                // All digits in the model string are joined, so a model text like "AB1500C" gives
                // 1500.
                Integer ModelData = new Integer(parseAlphaNumericToNumeric(iTemp.toString()));
                iTemp = theDeviceTranslator.queryDevice(theOutputVoltageOid.toString());
                String voltage = iTemp.toString();
                // Zero means no digits or an unparsable number; the raw reading is kept.
                if(0 < ModelData.intValue())
                { 
                    if((3000 == ModelData.intValue())
                            && (the3000VARatingTable.get(voltage) != null))
                        ModelData = new Integer(the3000VARatingTable.get(voltage).intValue());

                    // For a 3000 model at "120", 1500 / 2650 * 100 gives about 56.6; for model
                    // 1500, a reading of 750 gives 50.0.
                    float temp = (float)(componentValue.floatValue() / ModelData.floatValue() * 100.0f);
                    componentValue = new Float(temp);
                }
            } 
            catch (Exception e)
            {
                // A failed query or a null answer ends here, and the unscaled reading is returned.
                if (M11Debug.Development)
                    M11Debug.log(e.toString());
            }          
            return componentValue;
        }
        else
            throw new InvalidValueException();
    }

    public Object convertToDeviceFormat(Object value) throws InvalidValueException
    {
        Object bridgeinstance = null;

        if ( (null == value) || !(value instanceof Float))
            throw new InvalidValueException();

        // revert the exponent
        Double exponentValue = new Double(Math.pow(10, (theExponent.doubleValue())*(-1)));
        // intValue truncates, so 56.9 becomes 56; the factor is 1.
        bridgeinstance =  new Integer(((Float) value).intValue() * exponentValue.intValue());

        return bridgeinstance;
    }

    /**
     * Keeps only digit characters, so "X12Y3" gives 123; null, no digits, or a number beyond int
     * range gives 0.
     */
    public int parseAlphaNumericToNumeric(String str)
    {
        int result = 0;
        StringBuffer strBufObj = new StringBuffer();

        if(null != str)
        {
            for (int i = 0, len = str.length() ; i < len ; i++)
            {
                char c = str.charAt(i);
                if  (Character.isDigit(c))
                    strBufObj.append(c);
            }
            try {
                result = new Integer(strBufObj.toString()).intValue();
            } 
            catch (Exception e) {}
        }
        return result;
    }
}
