/*
 * Makes a header cell that reuses TableData's options and constructors but renders with the TH tag
 * name instead of TD.
 */
package com.meldevo.m11.components.WebServer.html.table;

import com.meldevo.m11.components.webserver.html.HTML;

//////////////////////////////////////////////////////////////////////////////
// Class TableHeader
//////////////////////////////////////////////////////////////////////////////
public class TableHeader extends TableData
{
   private static final String kTag                    = "TH";

   /**
    * Constructor.
    */
   public TableHeader()
   {
      // TableData's constructor has already set TD by this point, so this later call replaces it
      // with TH.
      setTag(kTag);
   }

   /**
    * Constructor.
    */
   public TableHeader(HTML html)
   {
      this();
      add(html);
   }
}
