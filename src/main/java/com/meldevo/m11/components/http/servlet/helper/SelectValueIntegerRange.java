package com.meldevo.m11.components.http.servlet.helper;

/**
 * A select of the integers from a minimum to a maximum; the selected index holds the selected
 * value itself; the options step by the step size (1 unless set). Written from its callers
 * (PCBEServlet.createSelectValueIntegerRange, the shutdown now page's wake-up minutes).
 */
public class SelectValueIntegerRange extends SelectValue
{
	private int minValue;
	private int maxValue;
	/**
	 * The minimum and maximum are 0 until set. For example, a minimum of 0, a maximum of 60 and a
	 * step of 15 give 0, 15, 30, 45 and 60.
	 */
	private int stepSize = 1;

	public SelectValueIntegerRange(String id, String name, boolean disabled) {
		super(id, name, disabled);
	}

	@Override
	public boolean isSelectValueIntegerRange() { return true; }

	public int getMinValue() { return minValue; }
	public void setMinValue(int minValue) { this.minValue = minValue; }
	public int getMaxValue() { return maxValue; }
	public void setMaxValue(int maxValue) { this.maxValue = maxValue; }
	public int getStepSize() { return stepSize; }
	public void setStepSize(int stepSize) { this.stepSize = stepSize; }
}
