/*
 * Renders a line break as a fixed fragment, with no state or options.
 */
package com.meldevo.m11.components.WebServer.html.layout;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

//////////////////////////////////////////////////////////////////////////////
// Class Break
//////////////////////////////////////////////////////////////////////////////
public class Break implements HTML
{
   /**
    * Constructor.
    */
   public Break() {}

   public StringBuilder toHTML(PageContext context)
   {
      // Each call builds a new builder, so a caller may append to the result without changing what
      // later calls return.
      return new StringBuilder("<BR>");
   }
}
