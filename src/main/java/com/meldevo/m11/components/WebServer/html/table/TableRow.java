package com.meldevo.m11.components.WebServer.html.table;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignBackgroundColorClassStyle;

//////////////////////////////////////////////////////////////////////////////
// Class TableRow
//////////////////////////////////////////////////////////////////////////////
public class TableRow extends HTMLTagWithAlignBackgroundColorClassStyle
{
   private static final String kTag                    = "TR";
   private static final String kNoWrapOption				= "nowrap";
   private static final String kVerticalAlignmentOption= "valign";

   /**
    * Constructor.
    */
   public TableRow()
   {
      // Subclasses call this first and then set their own tag over TR.
      setTag(kTag);
   }

   /**
    * Constructor.
    */
   public TableRow(HTML html)
   {
      // The given HTML becomes the content of the row.
      this();
      add(html);
   }

   /**
    * Set the No Wrap for the Table Row.
    *
    * @param value  String containing the No Wrap value.
    */
   public void setNoWrap(String value) {
      // The text is written exactly as given, so the caller picks the attribute value.
      setOption(kNoWrapOption,value);
   }

   /**
    * Set the Vertical Alignment for the Table Row.
    *
    * @param value  String containing the Vertical Alignment value.
    */
   public void setVerticalAlignment(String value) {
      setOption(kVerticalAlignmentOption,value);
   }
}
