/*
 * Collects form fields as keys, each mapped to a list of values, and turns them into one string
 * sorted by descending key and value, so the same fields give the same string whatever order they
 * were added in. add fills the table, and getHashString reads a copy, leaving the table unchanged.
 */
package com.meldevo.m11.components.Security;

import com.meldevo.m11.ds.services.Security.http.IFormAuthenticationPacket;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FormAuthenticationPacket extends AuthenticationPacket implements 
    IFormAuthenticationPacket
{	
	/**
	 * Maps each key to a Vector of its values in the order they were added; repeated values are
	 * kept.
	 */
	Hashtable theTable;
	private String theSequenceNum = null;


    public FormAuthenticationPacket()
    {
	theTable = new Hashtable();
    }
    
  	void setSequenceNum(String sequenceNum)
  	{
  		theSequenceNum = sequenceNum;
  	}
  	
  	String getSequenceNum()
  	{
  		return theSequenceNum;
  	}
    
    
     public void add(String theKey, String theValue)
     {
	if( theTable.get(theKey) != null)
	    {
		((Vector)theTable.get(theKey)).addElement(theValue);
	    }
	else
	    {
		Vector newVector = new Vector();
		newVector.addElement(theValue);
		theTable.put(theKey, newVector);
	    }
     }
    
     // Joins all key/value pairs with '+', keys and their values each taken in descending order.
     public String getHashString()
     {
	String hashString = new String();
	// Shallow copies are used so that the removals below don't empty the live table or its
	// Vectors.
	Hashtable tableCopy = (Hashtable)theTable.clone();
       
	// Each pass picks the largest remaining key by a linear scan, so ordering takes quadratic time
	// in the number of keys.
	while (!tableCopy.isEmpty()) {
	    Enumeration keysEnum = tableCopy.keys();
	    String currentGreatest = (String)keysEnum.nextElement();
	    while (keysEnum.hasMoreElements()) {
		String nextElement = (String)keysEnum.nextElement();
		if (currentGreatest.compareTo(nextElement) < 0) 
		    currentGreatest = nextElement;
	    }
	    
	    Vector currentVector = (Vector)tableCopy.get(currentGreatest);
	    
	    Vector vectorClone = (Vector)currentVector.clone();
	    while (!vectorClone.isEmpty()) {
		Enumeration valuesEnum = vectorClone.elements();
		String currentMax = (String)valuesEnum.nextElement();
		while(valuesEnum.hasMoreElements()){
		    String nextString = (String)valuesEnum.nextElement();
		    
		    if(currentMax.compareTo(nextString) < 0 )
			    currentMax = nextString;
		}

		hashString = hashString + " " + currentGreatest + " " + currentMax;
		// removeElement drops only one occurrence, so a repeated value is emitted once for each
		// copy.
		vectorClone.removeElement(currentMax);
	    }
	    
	    tableCopy.remove(currentGreatest);
	}
	
	// Every pair was prefixed with a space, so the result starts with '+', and spaces inside keys
	// or values also become '+'; for example, b=1, a=2, a=3 gives "+b+1+a+3+a+2".
	return hashString.replace(' ', '+');
    }

}
