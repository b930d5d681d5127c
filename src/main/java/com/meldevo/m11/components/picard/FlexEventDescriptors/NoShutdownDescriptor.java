/*
 * Blocks only the Shutdown action for a flex event descriptor and allows every other action id.
 */
package com.meldevo.m11.components.picard.FlexEventDescriptors;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;

public class NoShutdownDescriptor extends FlexEventDescriptor
{
	public NoShutdownDescriptor(ObjectId pObjectId, ICategoryDescriptor pCategory)
	{
	    super(pObjectId, pCategory);
	}

	public boolean isFlexEventActionAllowed(ObjectId pAction)
	{
	    boolean isAllowed = true;
		// Calls equals on the argument, so a null action throws rather than being allowed.
		if (pAction.equals(Shutdown.kOid))
		{
		    isAllowed = false;
		}
		return isAllowed;
	}
}
