package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Names a classification that applies to the models listed in supported, with an optional
 * description and bit mask.
 */
public class SeriesClassification
{

	/**
	 * Used for logging
	 */
	private static final Logger Logger = LogManager
			.getLogger(SeriesClassification.class);

	/**
	 * name of classification
	 */
	public String name;

	/**
	 * vector of models that the classification applies to
	 */
	public Vector<Supported> supported;

	/**
	 * classification description
	 */
	public String description;

	/**
	 * bit mask
	 */
	public String bitMask;

	/**
	 * Leaves supported null; only the single-name constructor creates the vector.
	 */
	public SeriesClassification()
	{
		Logger.debug("SeriesClassification: created");

	}

	/**
	 * Constructor for SeriesClassification.
	 * 
	 * @param aName
	 *            String
	 * @throws Exception 
	 */
	public SeriesClassification(String aName)throws Exception
	{
		// Throws for a null or empty name.
		Validator.nullOrZeroLengthString("SeriesClassificationName", aName);
		name = aName;
		supported = new Vector<Supported>();
		Logger.debug("SeriesClassification: created");

	}

	/**
	 * Constructor for SeriesClassification.
	 * 
	 * @param aName
	 *            String
	 * @param aDescription
	 *            String
	 * @param aBitMask
	 *            String
	 * @throws Exception 
	 */
	public SeriesClassification(String aName, String aDescription,
			String aBitMask)throws Exception
	{
		// All three values must be non-empty; supported is left null here, unlike the one-argument
		// constructor.
		Validator.nullOrZeroLengthString("SeriesClassificationName", aName);
		Validator.nullOrZeroLengthString("SeriesClassificationDescription", aDescription);
		Validator.nullOrZeroLengthString("SeriesClassificationBitMask", aBitMask);
		name = aName;
		description = aDescription;
		bitMask = aBitMask;
		Logger.debug("SeriesClassification: created");

	}

	/**
	 * Method getName
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Method getBitMask
	 * 
	 * @return String
	 */
	public String getBitMask()
	{
		return bitMask;
	}

	/**
	 * Method toString
	 * 
	 * @return String
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return getName();
	}

}
