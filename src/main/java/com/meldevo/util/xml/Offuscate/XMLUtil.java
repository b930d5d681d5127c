package com.meldevo.util.xml.Offuscate;

import org.jdom.Document;

/**
 * The reader of the MicroLink master engine's hidden dictionary and series files. The
 * decoding of hidden files is not part of this build (no decoder is written), so it gives no
 * document and the engine reads the plain XML files instead, as it does when decoding fails.
 */
public class XMLUtil
{
	/**
	 * @param aFileName the hidden file
	 * @return always null: no hidden file is decoded here
	 */
	public static Document decryptMicrolinkFile(String aFileName)
	{
		// Callers must handle null by reading the plain file, the same as a failed decode.
		return null;
	}
}
