/*
 * Lists module insert, remove, failure and recovery flex events, each keyed by an ObjectId under
 * "3.5.1.5.11.". Unlike the sibling enums that carry event ids, it keeps only the ObjectId and
 * offers just getObjectId.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum IntelligenceModule
{
   IntellegenceModuleInserted("1"),
   IntellegenceModuleRemoved("2"),
   IntellegenceModuleFailed("3"),
   IntellegenceModuleOk("4"),
   RedundantIntellegenceModuleInserted("5"),
   RedundantIntellegenceModuleRemoved("6"),
   RedundantIntellegenceModuleFailed("7"),
   RedundantIntellegenceModuleOk("8");
   
   private static final String GROUP = "3.5.1.5.11.";
   
   private final ObjectId objectId;
   
   private IntelligenceModule( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
}
