package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

import java.util.Vector;

/**
 * Will set the value to the best value that matches the mib value. We pick
 * the value nearest to the proposed value, preferring the higher one on a tie.
 *
 */
public class M11RoundNearestSet implements IUpdateMethod
{
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	/**
	 * Static updater instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11RoundNearestSet updater = new M11RoundNearestSet();

	
	
	/**
	 * A value updater for the m11 which will set the available value
	 * nearest to the passed in value
	 */
	public M11RoundNearestSet()
	{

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
					numbers[i] = Integer.parseInt(values.elementAt(i));
				}
				
				int value = ((Integer)newValue).intValue();
				
				int distances[] = new int[values.size()];
				
				
				for(int i=0;i<values.size();i++)
				{
					distances[i] = numbers[i]-value;
				}
				
				int bestIndex = 0;
				int bestDistance = distances[bestIndex];
				
				for(int i=1;i<values.size();i++)
				{
					//if distance is less or tied in dist and higher
					if((Math.abs(distances[i])<Math.abs(bestDistance))||
					   ((Math.abs(distances[i])==Math.abs(bestDistance))&&(distances[i]>bestDistance)))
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
		M11RoundNearestSet.theDataSource = theDataSource;
	}
}
