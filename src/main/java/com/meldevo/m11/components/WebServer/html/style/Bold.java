/*
 * Wraps HTML content in a B tag, taking its option handling from the inherited class.
 */
package com.meldevo.m11.components.WebServer.html.style;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

//////////////////////////////////////////////////////////////////////////////
// Class Bold
//////////////////////////////////////////////////////////////////////////////
public class Bold extends HTMLTagWithClassStyle
{
   private static final String kTag                    = "B";

   /**
    * Constructor.
    */
   public Bold() {
      setTag(kTag);
   }

   /**
    * Constructor.
    */
   public Bold(HTML html) {
      // Chains to the no-argument constructor so both constructors set the tag name the same way.
      this();
      // The given element is added as content through the inherited add method.
      add(html);
   }
}
