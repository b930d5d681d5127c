package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

import java.util.Vector;

/**
 * Will set the value to the best value that matches the mib value. We are looking for the
 * value that is closest in level but greater than the proposed value
 *
 */
public class M11RoundUpSet implements IUpdateMethod
{
	/**
	 * The scaling multiplier to adjust the relevant m11 values above to match the expected m11 mib scaling units
	 */
	private int theScaleFactor = 1;
	
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	/**
	 * Static updater instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11RoundUpSet updater = new M11RoundUpSet(1);


	/**
	 * Create a default round up updater
	 * 
	 * @param theScaleFactor
	 */
	public M11RoundUpSet(int theScaleFactor)
	{
		this.theScaleFactor = theScaleFactor;
	}
	
	@Override
	public boolean update(ObjectId snmpIndex, Object newValue, Class snmpType) 
	{
		boolean success = false;
		
		if(newValue.getClass()==Integer.class)
		{
			try 
			{
				//get the available values
				GetResult results = theDataSource.get(snmpIndex,2);
				
				@SuppressWarnings("unchecked")
				Vector<String> values = (Vector<String>)results.getValue();
						
				int numbers[] = new int[values.size()];
				
				for(int i=0;i<values.size();i++)
				{
					// Only the choices are scaled, not the incoming value; with scale 60, a choice
					// of "2" compares as 120.
					numbers[i] = Integer.parseInt(values.elementAt(i))*this.theScaleFactor;
				}
				
				int value = ((Integer)newValue).intValue();
				
				int distances[] = new int[values.size()];
				
				
				for(int i=0;i<values.size();i++)
				{
					distances[i] = numbers[i]-value;
				}
				
				int bestIndex = 0;
				// An empty choice list throws here and the set returns false.
				int bestDistance = distances[bestIndex];
				
				for(int i=1;i<values.size();i++)
				{
					//if either over and smaller or under smaller
					if(((distances[i]>=0)&&(distances[i]<bestDistance))||
					   ((bestDistance<0)&&(distances[i]>bestDistance)))
					{
						bestIndex = i;
						bestDistance = distances[bestIndex];
					}
				}
				
				//update the best index value
				SetResult result = theDataSource.set(snmpIndex , values.elementAt(bestIndex));
				
				//see if that worked
				if(result.wasSuccessful())
				{					
					//we succeeded
					success = true;
				}
			}
			
			catch(Exception e) 
			{
			   //we failed
			}			
		}
		
		return success;
	}


	/**
	 * Called by the app at startup
	 * 
	 * @param theDataSource
	 */
	public static void setDataSource(IDataSource theDataSource) 
	{
		//save the datasource
		M11RoundUpSet.theDataSource = theDataSource;
	}
}
