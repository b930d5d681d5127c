/*
 * Decides whether a flex event action may run by checking its id against a list of disallowed
 * action ids, fixed at construction; any id not listed is allowed.
 */
package com.meldevo.m11.components.picard.FlexEventDescriptors;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;

import java.util.Vector;

public class CustomFlexEventDescriptor extends FlexEventDescriptor
{
   private Vector theDisallowedActions;

   public CustomFlexEventDescriptor(ObjectId pObjectId, ICategoryDescriptor pCategory, Vector pDisallowedActions)
   {
      super(pObjectId, pCategory);
      // A shallow copy, so later adds or removes on the caller's vector do not change which
      // actions are blocked; a null list throws here.
      theDisallowedActions = (Vector)pDisallowedActions.clone();
   }

   public boolean isFlexEventActionAllowed(ObjectId pAction)
   {
      boolean isAllowed = true;
      if ((null != theDisallowedActions) && theDisallowedActions.contains(pAction))
      {
         isAllowed = false;
      }
      return isAllowed;
   }
}
