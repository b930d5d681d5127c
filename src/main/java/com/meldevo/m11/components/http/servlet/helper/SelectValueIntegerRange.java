package com.meldevo.m11.components.http.servlet.helper;

/**
 * A select of the integers from a minimum to a maximum; the selected index holds the selected
 * value itself. Written from its caller (PCBEServlet.createSelectValueIntegerRange).
 */
public class SelectValueIntegerRange extends SelectValue
{
	private int minValue;
	private int maxValue;

	public SelectValueIntegerRange(String id, String name, boolean disabled) {
		super(id, name, disabled);
	}

	@Override
	public boolean isSelectValueIntegerRange() { return true; }

	public int getMinValue() { return minValue; }
	public void setMinValue(int minValue) { this.minValue = minValue; }
	public int getMaxValue() { return maxValue; }
	public void setMaxValue(int maxValue) { this.maxValue = maxValue; }
}
