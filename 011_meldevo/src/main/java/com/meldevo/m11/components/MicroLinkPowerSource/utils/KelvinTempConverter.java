package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;

/*
 *The converter for the Battery temperature
 */
public class KelvinTempConverter extends FloatConverter
{
    /**
     * The offset is 273.1 rather than 273.15, so converting each way gives results 0.05 different
     * from the exact value.
     */
    public final static float cKelvinOffset = 273.1f;

    // constructor mandatory, pass exponent to FloatConverter
    public KelvinTempConverter(Integer exp)
    {
        super( exp );
    }

    // convert device value to floating point component value
    public Object convertToComponentFormat( IUsageData obj ) throws InvalidValueException
    {
        // convert device object value to Float (requires valid exponent value)
        Object ret = super.convertToComponentFormat( obj );
        if ( (ret != null) && ret instanceof Float)
        {
            // converting Float value from Kelvin to Celcius
            float kelvinValue = ((Float) ret).floatValue();
            ret = new Float(kelvinValue-cKelvinOffset);
        }
        else
        {
            throw new InvalidValueException();
        }

        return ret;
    }

    // convert floating point component value to device value
    public Object convertToDeviceFormat( Object obj ) throws InvalidValueException
    {
        if ( (obj == null) || !(obj instanceof Float) )
        {
            throw new InvalidValueException();
        }
        float cTemp = ((Float) obj).floatValue();

        // revert operation (add Kelvin offset), then let the super class
        // apply the exponent.
        cTemp += cKelvinOffset;
        Object ret = super.convertToDeviceFormat( new Float(cTemp) );

        return ret;
    }

}
