package com.meldevo.m11.components.WebServer.html.table;

import com.meldevo.m11.components.webserver.html.HTML;

//////////////////////////////////////////////////////////////////////////////
// Class TableData
//////////////////////////////////////////////////////////////////////////////
public class TableData extends TableRow
{
   private static final String kTag                    = "TD";
   private static final String kColumnSpanOption       = "colspan";
   private static final String kHeightOption           = "height";
   private static final String kRowSpanOption          = "rowspan";
   private static final String kWidthOption            = "width";

   /**
    * Constructor.
    */
   public TableData()
   {
      // TableData extends TableRow, so it inherits nowrap and valign. Its tag is switched from TR
      // to TD here, after the TableRow constructor has set TR.
      setTag(kTag);
   }

   /**
    * Constructor.
    */
   public TableData(HTML html)
   {
      // Run the default constructor first so the TD tag is in place before the content is added.
      this();
      add(html);
   }

   /**
    * Set the Column Span for the Table Data.
    *
    * @param value  String containing the Column Span value.
    */
   public void setColumnSpan(String value) {
      // Span, height and width go in as text, so the caller must supply a valid number or percent
      // string.
      setOption(kColumnSpanOption,value);
   }

   /**
    * Set the Row Span for the Table Data.
    *
    * @param value  String containing the Row Span value.
    */
   public void setRowSpan(String value) {
      setOption(kRowSpanOption,value);
   }

   /**
    * Set the Height for the Table Data.
    *
    * @param value  String containing the Height value.
    */
   public void setHeight(String value) {
      setOption(kHeightOption,value);
   }

   /**
    * Set the Width for the Table Data.
    *
    * @param value  String containing the Width value.
    */
   public void setWidth(String value) {
      setOption(kWidthOption,value);
   }
}
