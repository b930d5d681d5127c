/*
 * Declares an HTML tag element for the NOFRAMES tag name, with all other behaviour inherited from
 * HTMLTag.
 */
package com.meldevo.m11.components.WebServer.html.frame;

import com.meldevo.m11.components.webserver.html.HTMLTag;

//////////////////////////////////////////////////////////////////////////////
// Class NoFrame
//////////////////////////////////////////////////////////////////////////////
public class NoFrame extends HTMLTag
{
   private static final String kTag                 = "NOFRAMES";

   /**
    * Constructor.
    */
   public NoFrame()
   {
      // The tag name is the only thing this class sets; no other state is kept here.
      setTag(kTag);
   }

}
