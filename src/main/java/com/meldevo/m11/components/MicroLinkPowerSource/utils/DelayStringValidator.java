/*
 * Holds a list of allowed values as strings and checks or rounds values against it. The list is
 * either handed to the constructor or built on first use by initValuesMap from min, max and step,
 * then turned into strings by convertAllowedFormat. validateValue and getAllowedValues build it
 * when it is still null. getLargeAllowedValue reads it as it stands, so on a range-built instance
 * one of the other two must run first.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValueValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class DelayStringValidator implements IValueValidator {
		
	/**
	 * Range settings used only by initValuesMap; the array constructor leaves them at zero, which
	 * initValuesMap refuses because min is not below max.
	 */
	private int theMin;
	private int theMax;
	private int theStep;
	public DelayStringValidator(Object[] aValuesArray)
	{
		theValuesArray_m11 = aValuesArray;
	}

	public DelayStringValidator(int min, int max, int step)
	{
		theMin = min;
		theMax = max;
		theStep = step;
	}

	public Vector getAllowedValues()
	{
		
		 if(this.theValuesArray_m11 == null)
		 initValuesMap();
		 Vector retv=new Vector(theValuesArray_m11.length);
		 for(int i=0;i<theValuesArray_m11.length;i++)
		    retv.addElement(theValuesArray_m11[i]);
		    	
		  return retv;
	}
	
	
	/**
	 * Returns the first value in array order that is at least target, compared as integers, or the
	 * last value when none is: with "0","5","10", target "3" gives "5" and "12" gives "10". A
	 * non-numeric target or entry, or an unbuilt array, ends the search in the catch and returns
	 * what was chosen so far, often null.
	 */
	public String getLargeAllowedValue(String target)
	{	
		String returnData =  null;
		try
		{
			if(target != null)
			{
				for(int i=0; i<theValuesArray_m11.length;i++)
				{
					if(Integer.parseInt(target) <= Integer.parseInt((String)theValuesArray_m11[i]))
					{
						returnData = (String)theValuesArray_m11[i];	
						break;
					}
					else
					{
						if(returnData == null)
					   returnData = (String)theValuesArray_m11[theValuesArray_m11.length-1];		
					}	
				}
			}
		}
		catch(Exception e)
		{

			if(M11Debug.Development)
			 M11Debug.log(target+", "+e.toString());
		}
		if(M11Debug.Development)
		M11Debug.log(target+", "+returnData);
		return returnData;
	}
	
	protected void initValuesMap()
	{  
	 // A step of 0 is refused here; a negative step counts down from theMax.
	 if((theMin>=theMax)||(theStep==0) )
	  {
		if(M11Debug.Critical)
		M11Debug.log("Can't create allowed value ");
	  }
	 else
	 {
	  theValuesArray_m11 = null;
	   try
		 {                 
		 int min=theMin;
		 int step=theStep; 
		 
	       if(step<0)
		 {
		  step=-step;
		  min=theMax;
		 } 
         // Integer division drops a partial step: min 0, max 10, step 3 gives size 4 and values 0,
         // 3, 6, 9, while a step of -5 gives 10, 5, 0.
         int size=(theMax-theMin)/step+1;
         Integer [] theArrayPair_m11=new Integer[size];
	  
         for(int i=0;i<size;i++) 
         {
           theArrayPair_m11[i]=min;
           min+=theStep;
         } //for
         theValuesArray_m11=convertAllowedFormat(theArrayPair_m11);   	
		 }
	    
	   catch (Exception e)
	    {
	     if(M11Debug.Development)
	       M11Debug.log(e);
	    }
	    }   //if((theMin>=t
   }  //  initValuesMap()
	
       /*
              Object[] values - will be returned.
       */
        
        protected Object[] convertAllowedFormat(Object[] theInput)
        {
	String [] retValue=null;
           if(theInput!=null)
           {
            retValue=new String[theInput.length];
              for (int i=0;i<retValue.length;i++)
              retValue[i]=theInput[i].toString();
           } //if(theInput!=null)
                        
          return retValue;
         }      //protected Object[] convertAllowedFormat(Object[]... )

		          
 //----------------------------------------   
 	                              public boolean validateValue(Object anObject)
 	                              {
		                       boolean retv=false;  
		                       
		                        // Matching uses equals, so a list built from a range accepts "5"
		                        // but not Integer 5; while the list cannot be built, every call
		                        // retries initValuesMap and returns false.
		                        if(anObject!=null)
		                        { 
		                          if(theValuesArray_m11==null)
		                           initValuesMap();
		                           
		                          if(theValuesArray_m11!=null )
		                           {
			                           for(int i=0;(retv==false)&&(i<theValuesArray_m11.length);i++)
			                             if(theValuesArray_m11[i].equals(anObject))
			                               retv=true;
		                           }                   
		                        }//if(anObject!=null)  
		                      return(retv);
  	                              
   	                          }
        

// - --------------- members -------------------------
       
       private Object[] theValuesArray_m11=null;
       
              
}
