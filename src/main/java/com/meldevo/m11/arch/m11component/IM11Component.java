package com.meldevo.m11.arch.m11component;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * This interface is the abstraction for an M11 Component.  All M11 components must implement the IM11Component interface.
 */

public interface IM11Component
{
	/**
	 * The returned string represents the build version of the implementing class
	 */
    public String getComponentVersion();

	/**
	* Return the ComponentID for this Component.  The ComponentID supplies a value of each M11 CAPS category, and a
	* subCategory. To locate an M11 component, a client must specify a value in each M11 CAPS category.  The component manager
	* wires consumers to producers, and data consumers to data sources. It should, therefore, wire a client which specifies
	* "don't care" for a value of a specific category, to any component that has a "don't care" or an actual value specified for
	* that category in their ComponentID.
	*/
    public ComponentID getComponentID() ;

	/**
	 * Return the name of this component. 
	 */
    public String getComponentName();

	/**
	 * Initialize the component. Initialization need only allocate Dynamic memory and may verify availability of shared resources.
	 * Any initialization that would compromise sharing of a resource should be done in start();
	 */
	public void init(IPermanentStorage  aThePermanentStorage) throws ComponentFailureException;
	/**
	 * The method start is called so the component performs the initialization needed to start. When a component may degrade or fail
	 * upon execution, the component should degrade and not throw the Component failure exception. Return void when such a failure
	 * occurs.
	 */
	public void start() throws ComponentFailureException;
	
	/**
	 * Tell the component manager which interfaces are implemented by the component. Appropriate values for the parameter are
	 * defined by enumerations in the data source interfaces, and are used to organize producer consumer and data source data consumer.
	 */
	public Object getInterface(ObjectId anInterfaceSpecification)
		throws InvalidObjectIdException;

	/**
	 * Stop the component.  This will release all the resources that the component is using.
	 */
	public void stop();
}
