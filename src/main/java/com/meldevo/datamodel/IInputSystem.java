/*
 * Gives read access to the AC input: voltage and frequency, each with a decimal point location and
 * units, plus an input status bit field and a flag for frequency support.
 */
package com.meldevo.datamodel;

public interface IInputSystem {
    public Double getInputVoltageAC();

    public Integer getInputVoltageACDecPointLocation();

    public String getInputVoltageACUnits();

    public Double getInputFrequency();

    public Integer getInputFrequencyDecPointLocation();

    public String getInputFrequencyUnits();

    public long getInputStatusBFValue();

    public boolean isInputFrequencySupported();
}
