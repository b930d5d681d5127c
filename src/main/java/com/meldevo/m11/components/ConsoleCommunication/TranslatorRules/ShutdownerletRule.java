/*
 * Converts between console strings and VariableBinding values for ObjectIds that have Group.kOid
 * as a prefix. A single binding is written as "oid:value", and a list is such pairs joined by '|'.
 * getJavaType chooses the list or single form from where '|' and ':' occur. stringToVector splits
 * a list and passes each piece to stringToVarBinding, while getString goes the other way through
 * vectorToString and varbindingToString. No state is kept between calls apart from the two
 * constant literals.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Group;

import java.util.Vector;

public class ShutdownerletRule 
implements ITranslatorRule
{
   /**
    * Matched case-insensitively in stringToVarBinding, so "true" and "FALSE" also become Boolean
    * values.
    */
   private static final String kTrue 			= "True";
   private static final String kFalse			= "False";

/**
* Translate a String to a Java type.
* @param anObjectId The IJoman ID of the type.
* @param aString The Java type as a String.
* @return The Java type cast to the default type.
* @throws InvalidObjectIdException The IJoman ID is invalid.
* @throws InvalidValueException The String is invalid.
*/
   @Override
   public Object getJavaType(ObjectId anObjectId
                            ,String aString)
         throws InvalidObjectIdException
                 ,InvalidValueException
   {
      if (M11Debug.Critical)
      {
         // Entry and exit tracing run only when M11Debug.Critical is set; paths that throw leave
         // without the exit call.
         M11Debug.enter(this);
      }

      Object aResult = null;
  
      if (anObjectId.hasPrefixOf(  Group.kOid ) )
      {
         // Check if aString is a vector ( indicated by a '|' in the string )
         if (aString.indexOf("|") > 0)
         {
            // The list form wins whenever a '|' appears after position 0, even if ':' also
            // appears.
            aResult = stringToVector(aString);
         }
         else if (aString.indexOf(":") > 0)
         {
             aResult = this.stringToVarBinding (aString);
         }
         else
         {
               // Reached when neither '|' nor ':' appears after position 0; for example ":5" has
               // its colon at index 0 and lands here.
               throw new InvalidValueException();
         }
         if (M11Debug.Critical)
         {
            M11Debug.exit(this);
         }


         return aResult;
      }
      else
      {
         throw new InvalidObjectIdException();
      }
   }

/**
* Translate a Java type to a String.
* @param anObjectId The IJoman ID of the type.
* @param anObject The Java object to decode to a string.
* @return The string representation of the java type.
* @throws InvalidObjectIdException The IJoman ID is invalid.
* @throws InvalidValueException The object is invalid.
*/
   @Override
   public String getString(ObjectId anObjectId,Object anObject)
         throws InvalidObjectIdException
                 ,InvalidValueException
   {
      if (M11Debug.Critical)
      {
         M11Debug.enter(this);
      }

      String aResult = null;
      if (anObjectId.hasPrefixOf(  Group.kOid ) )
      {
         if (anObject instanceof VariableBinding)
         {
            aResult = this.varbindingToString((VariableBinding)anObject );
         }
         else if (anObject instanceof Vector)
         {
            aResult = this.vectorToString((Vector)anObject );
         }
         else if (anObject instanceof String || anObject instanceof Integer)
         {
               // A plain String or Integer gets InvalidObjectIdException rather than
               // InvalidValueException; a null object matches no instanceof test and falls to the
               // last branch.
               throw new InvalidObjectIdException();
         }
         else
         {
            throw new InvalidValueException();
         }
      if (M11Debug.Critical)
      {
         M11Debug.exit(this);
      }


         return aResult;
      }
      //  Else throw an exception.
      else
      {
         throw new InvalidObjectIdException();
      }
   }

   private String vectorToString(Vector anObject)
   {
      if (M11Debug.Critical)
      {
         M11Debug.enter(this);
      }

      String aResult = null;
      // A null vector returns null, while an empty vector returns an empty string.
      if (null != anObject)
      {
         aResult = new String();
         int aSize = anObject.size();

         for (int i = 0; i < aSize; i++)
         {
            // A separator precedes every element after the first, even one that is not a
            // VariableBinding and adds no text, so [a:1, other, b:2] gives "a:1||b:2".
            if (i > 0)
            {
               aResult += '|';
            }
            if (anObject.elementAt(i) instanceof VariableBinding)
            {
            VariableBinding aBinding = (VariableBinding)anObject.elementAt(i);
            aResult += this.varbindingToString(aBinding);
            }
         }
      }
      if (M11Debug.Critical)
      {
         M11Debug.exit(this);
      }


      return aResult;
   }

   private String varbindingToString(VariableBinding anObject)
   {
      if (M11Debug.Critical)
      {
         M11Debug.enter(this);
      }

      String aResult2 = null;
      String aValue4 = null;
      String aResult1 = anObject.getObjectId().toString();
      String aResult3 = (null == anObject.getValue()) ? "" : anObject.getValue().toString();
      if (M11Debug.Critical)
      {
         M11Debug.exit(this);
      }


      // Writes "oid:value"; a null value is written as "oid:".
      return aResult1 + ':' + aResult3;

   }

   private VariableBinding stringToVarBinding (String anObject
                                             )
                           throws InvalidValueException
      {
      if (M11Debug.Critical)
      {
         M11Debug.enter(this);
      }

      int aColonPosition = anObject.indexOf(":");
      int aSlashPosition =  anObject.indexOf("|");
      if (aSlashPosition > 0)
      {
         // This should not happen.
           throw new InvalidValueException();
      }

      VariableBinding aResult = null;
      String aLeft = null;
      String aRight = null;
      Object aValue = null;
      // A '|' at position 0 is not rejected above but also fails this test, so the parsing block
      // is skipped and null is returned.
      if (aSlashPosition < 0)
      {
         // With no ':' the end index is -1, so substring throws StringIndexOutOfBoundsException,
         // which is not turned into InvalidValueException.
         aLeft = anObject.substring(0,aColonPosition);
         ObjectId aLeftId = new ObjectId(aLeft);
         // A colon as the last character, as in "a:", skips value parsing and binds a null value.
         if (anObject.length() != aColonPosition + 1)
         {
            aRight = anObject.substring(aColonPosition + 1);
            try
            {
               // Integer is tried first, so "7" becomes Integer 7; a NumberFormatException moves
               // on to the Boolean and String cases.
               aValue = new Integer(aRight);
               aResult = new VariableBinding( aLeftId, aValue );
            }
            catch (java.lang.NumberFormatException e)
            {
               // "TRUE" becomes Boolean true and "false" becomes Boolean false; any other text,
               // such as "on", is kept as the String itself.
               if (aRight.equalsIgnoreCase( this.kFalse ) ||
                   aRight.equalsIgnoreCase( this.kTrue )
                  )
              {
                   aValue = new Boolean(aRight);
                   aResult = new VariableBinding( aLeftId, aValue );
              }
              else
              {
                 aResult = new VariableBinding( aLeftId, aRight );
              }
            }
         }
         else
         {
         aResult = new VariableBinding( aLeftId, null );
         }
      }
      if (M11Debug.Critical)
      {
         M11Debug.exit(this);
      }


      return aResult;

   }

   private Vector stringToVector (String anObject
                                   )
                 throws InvalidValueException
   {
      if (M11Debug.Critical)
      {
         M11Debug.enter(this);
      }

      Vector aResult = null;
      int aOffset = 0;
      int aColonPosition = anObject.indexOf(":");
      int aSlashPosition =  anObject.indexOf("|");
      VariableBinding aVarBinding = null;
      String aLeft = null;
      String aRight = null;
      Object aValue = null;
      // getJavaType calls this only after finding a '|' after position 0; otherwise the method
      // returns null.
      if (aSlashPosition > 0)
      {
         aResult = new Vector();
         do
         {
            // Trace for "a:1|b:2": the first pass takes "a:1" (indexes 0 to 3) and offset moves to
            // 4. No further '|' is found, so the end is set to the length, 7. The second pass
            // takes "b:2", and offset 8 ends the loop.
            aResult.add(this.stringToVarBinding( anObject.substring(aOffset,aSlashPosition))
                        );
            aOffset = aSlashPosition + 1;
            aSlashPosition = anObject.indexOf("|", aOffset);
            // Treating the string end as the next separator lets the last segment be read; a
            // trailing '|', as in "a:1|", leaves offset equal to the length, so no empty segment
            // is parsed.
            if (aSlashPosition < 0)
            {
               aSlashPosition = anObject.length();
            }
         }
         while (aOffset < anObject.length());
       }
      if (M11Debug.Critical)
      {
         M11Debug.exit(this);
      }


      return aResult;

   }
}
