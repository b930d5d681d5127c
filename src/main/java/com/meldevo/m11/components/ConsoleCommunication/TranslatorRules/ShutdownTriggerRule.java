package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import java.util.Vector;

/**
 *  Shutdown management transformations.
 */
public class ShutdownTriggerRule implements ITranslatorRule {

   /**
   *  Constructor
   */
   public ShutdownTriggerRule
   (
   )
   {}

   /**
   *  Translate a String to a Java Type.
   *
   * @param anObjectId The ObjectId of the String.
   * @param aString The String to translate into a Java type.
   * @return result The Java type decoded from the String.
   * @exception InvalidObjectIdException The ObjectId is not handled by this rule.
   * @exception InvalidValueException The Value of the String cannot be translated into a Java type of the given ObjectId.
   */
   @Override
   public Object
   getJavaType
   (
      ObjectId anObjectId, String aString
   )
   throws InvalidObjectIdException, InvalidValueException
   {
      Object   result = null;

      if (anObjectId.equals(AddShutdownTrigger.kOid))
      {
         // Add and remove both carry the trigger's ObjectId from the string, with a placeholder
         // value of 0.
         result = new VariableBinding(new ObjectId(aString), new Integer (0));
      }
      else if (anObjectId.equals(RemoveShutdownTrigger.kOid))
      {
         result = new VariableBinding(new ObjectId(aString), new Integer (0));
      }
      else
      {
         throw new InvalidObjectIdException();
      }

      return result;
   }

   /**
   *  Translate a java type into a string.
   *
   * @param aObjectId The ObjectId of the Java Type.
   * @param aObject The Java type to be transformed into a string.
   * @return result The String representation of the Java type.
   * @exception InvalidObjectIdException The ObjectId is not handled by this rule.
   */
   @Override
   public String
   getString
   (
      ObjectId aObjectId, Object aObject
   )
   throws InvalidObjectIdException
   {
      Object   result = null;

      if (aObjectId.equals(AddShutdownTrigger.kOid))
      {
         // Only the binding's ObjectId is written; its value is dropped.
         result = ((VariableBinding)aObject).getObjectId().toString();
      }
      else if (aObjectId.equals(RemoveShutdownTrigger.kOid))
      {
         result = ((VariableBinding)aObject).getObjectId().toString();
      }
      else if (aObjectId.equals(ShutdownTriggers.kOid))
      {
      	 aObjectId.toString();
         // The triggers list is written as comma-joined ObjectIds, for example "a,b,c".
         result = toString((Vector)aObject);
      }
      else
      {
         throw new InvalidObjectIdException();
      }
      return (String)result;
   }

	/**
	 * Create a comma seperated string of ObjectId values.
	 * @param aVec The VariableBindings whose ObjectIds are joined.
	 * @return The joined ObjectIds, or an empty string.
	 */
	private String toString(Vector aVec)
	{
		// An empty string is returned for a null or empty vector; every element must be a
		// VariableBinding or a ClassCastException is thrown.
		String result = new String();
    	if (null != aVec)
		{   
	        int  numElements = aVec.size();
	      	if (numElements > 0)
			{
		        // do the first element
		        result = ((VariableBinding)aVec.elementAt(0)).getObjectId().toString();
		       
		        for (int i = 1; i < numElements; i++)
		        {
		        	VariableBinding binding = ((VariableBinding)aVec.elementAt(i));
		            result = result + "," + binding.getObjectId().toString();
		
		         }
		     }
		}
		return result;
	}

}
