package com.meldevo.m11.components.WebServer.html.table;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignBackgroundColorClassStyle;

//////////////////////////////////////////////////////////////////////////////
// Class Table
//////////////////////////////////////////////////////////////////////////////
public class Table extends HTMLTagWithAlignBackgroundColorClassStyle
{
   private static final String kTag                    = "TABLE";
   private static final String kBorderOption           = "border";
   private static final String kCellPaddingOption      = "cellpadding";
   private static final String kCellSpacingOption      = "cellspacing";
   private static final String kColumnsOption          = "cols";
   private static final String kFrameOption            = "frame";
   private static final String kHorizontalSpaceOption	= "hspace";
   private static final String kVerticalSpaceOption		= "vspace";
   private static final String kWidthOption            = "width";
   private static final String kHeightOption           = "height";

   /**
    * Constructor.
    */
   public Table() {
      setTag(kTag);
      // When loud tables are on, every table starts with a border, even if the caller never sets
      // one.
      if (HTMLDebug.isLoudTablesEnabled()) {
         // The empty value is not what gets stored here, because setBorder replaces it with "1"
         // while loud tables are on.
         setBorder("");  // Force the debug border
      }
   }

   /**
    * Set the Border for the Table
    *
    * @param value  String containing the border value
    */
   public void setBorder(String value)
   {
      // While loud tables are on, the caller's border value is ignored and "1" is always written.
      if (HTMLDebug.isLoudTablesEnabled()) {
         setOption(kBorderOption,"1");
      } else {
         setOption(kBorderOption,value);
      }
   }

   /**
    * Add a HTMLTableRow to the Table
    *
    * @param html  HTML object to add
    */
   public void addRow(HTML html)
   {
      // A TableRow is added as it is; any other HTML is first wrapped in a new TableRow.
      if (html instanceof TableRow)
      {
         add(html);
      }
      else
      {
         add(new TableRow(html));
      }
   }

   /**
    * Set the Cell Padding for the Table.
    *
    * @param value  String containing the Cell Pading value.
    */
   public void setCellPadding(String value) {
      setOption(kCellPaddingOption,value);
   }

   /**
    * Set the Cell Spacing for the Table
    *
    * @param value  String containing the Cell Spacing value
    */
   public void setCellSpacing(String value) {
      setOption(kCellSpacingOption,value);
   }

   /**
    * Set the Columns for the Table.
    *
    * @param value  String containing the number of Columns.
    */
   public void setColumns(String value) {
      setOption(kColumnsOption,value);
   }

   /**
    * Set the Frame for the Table
    *
    * @param value  String containing the Frame value
    */
   public void setFrame(String value) {
      setOption(kFrameOption,value);
   }

   /**
    * Set the Horizontal Space for the Table
    *
    * @param value  String containing the Horizontal Space value
    */
   public void setHorizontalSpace(String value) {
      setOption(kHorizontalSpaceOption,value);
   }

   /**
    * Set the Vertical Space for the Table.
    *
    * @param value  String containing the Vertical space value.
    */
   public void setVerticalSpace(String value) {
      setOption(kVerticalSpaceOption,value);
   }

   /**
    * Set the Width for the Table.
    *
    * @param value  String containing the Width
    */
   public void setWidth(String value) {
      setOption(kWidthOption,value);
   }

   /**
    * Set the Height for the Table.
    *
    * @param value  String containing the Height
    */
   public void setHeight(String value) {
      setOption(kHeightOption,value);
   }

}
