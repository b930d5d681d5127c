package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

/**
 * One model and revision pair that a series classification applies to.
 */
public class Supported
{

	/**
	 * model chassis designation of model
	 */
	public String model;

	/**
	 * revision for which the series applies
	 */
	public String revision;

	/**
	 * constructor
	 * 
	 * @param aModel
	 *            String
	 * @param aRev
	 *            String
	 * @throws Exception 
	 */
	public Supported(String aModel, String aRev)throws Exception
	{
		// Both values must be non-empty or the constructor throws.
		Validator.nullOrZeroLengthString("Model", aModel);
		Validator.nullOrZeroLengthString("Revision", aRev);
		model = aModel;
		revision = aRev;
	}
}
