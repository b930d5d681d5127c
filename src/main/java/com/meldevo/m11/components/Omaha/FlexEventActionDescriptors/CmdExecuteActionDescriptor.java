/*
 * Describes the run-command-file event action by tying three values: the action name handed to a
 * name formatter, the object id of a FlexActions entry, and the implementing class name.
 */
package com.meldevo.m11.components.Omaha.FlexEventActionDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventActionNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.services.omaha.IFlexEventActionDescriptor;

public class CmdExecuteActionDescriptor implements IFlexEventActionDescriptor
{
	@Override
	public IFormatter getNameFormatter() 
	{
		return new EventActionNameFormatter(FlexEventActions.kRunCmdFile);
	}

	@Override
	public ObjectId getObjectId() 
	{
		// The object id comes from the ExecuteCommandFile entry, while the name and class
		// constants use RunCommandFile wording.
		return FlexActions.ExecuteCommandFile.getObjectId();
	}
	
	@Override
	public String getActionClassname()
	{
		return FlexEventActionClass.kRunCmdFileClass;
	}
}
