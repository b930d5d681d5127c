package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

import java.util.Vector;

/**
 * Will set the value to the best value that matches the mib value. We are looking for the
 * value that is closest in level but less than the proposed value
 *
 */
public class M11RoundDownSet implements IUpdateMethod
{
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	/**
	 * Static updater instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11RoundDownSet updater = new M11RoundDownSet();

	
	
	/**
	 * A value updater for the m11 which will only accept values that
	 * are less than the passed in values
	 */
	public M11RoundDownSet()
	{

	}

	@Override
	public boolean update(ObjectId snmpIndex, Object newValue, Class snmpType) 
	{
		boolean success = false;
		
		// Only Integer values are considered; anything else returns false.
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
				
				// An empty choice list makes this index throw, so the set fails.
				int bestIndex = 0;
				int bestDistance = distances[bestIndex];
				
				for(int i=1;i<values.size();i++)
				{
					//if either over and smaller or under smaller
					if(((distances[i]<=0)&&(distances[i]>bestDistance))||
					   ((bestDistance>0)&&(distances[i]<bestDistance)))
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
		M11RoundDownSet.theDataSource = theDataSource;
	}
}
