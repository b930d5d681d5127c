package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Image;

import java.text.MessageFormat;

/**
 * An entry that can be hooked to state data. If an entry has an error condition associated with
 * it an indicator can be shown to indicate that there is an error with the entry corresponding 
 * to the error key here.
 */
public class ApcBoundEntry implements HTML {
   private String theErrorCtx = null;
   private boolean theEnabledFlag = false;
   
   private Table theEnabledWrapperTable = new Table();
   private Table theDisabledWrapperTable = new Table();
   
   private TextInput theEntry = new TextInput();
   private Image theIcon = new Image("images/exclamation.gif");
   private Text theMessage = new Text();
   
   /**
    * MessageFormat pattern; {0} is replaced by the error text. Single quotes in a pattern set via
    * setErrorFormat are escape characters and must be doubled to appear.
    */
   private String Format = "[{0}] is an invalid value"; 
   
   /**
    * Constructor.
    * @param inEntryName
    */
   public ApcBoundEntry(String inEntryName) {
      theEntry.setName(inEntryName);
      setupUI();
   }
   
   /**
    * Constructor.
    * @param inEntryName
    * @param inErrorContext
    */
   public ApcBoundEntry(String inEntryName, String inErrorContext) {
      // Setting the context first has no effect on setupUI; order only matters for readability
      // here.
      setErrorContext(inErrorContext);
      theEntry.setName(inEntryName);
      setupUI();
   }
   
   
   public void setErrorContext(String inErrorContext) {
      theErrorCtx = inErrorContext;
   }
   
   /**
    * Get the primary entry for this field.
    * @return
    */
   public TextInput getEntry() {
      return theEntry;
   }
   
   public void setErrorFormat (String inFormat) {
      Format = inFormat;
   }

   /* (non-Javadoc)
    * @see com.meldevo.m11.components.webserver.html.HTML#toHTML(com.meldevo.m11.components.webserver.html.PageContext)
    */
   @Override
public StringBuilder toHTML(PageContext inPageContext) {
      
      if (inPageContext.hasValue(theErrorCtx)) {
         
         // error is found, format the message and show it
         Object[] messageObjs = new Object[1];
         String error = inPageContext.stringValue(theErrorCtx);
         if (error == null) {
            // A key that is present but holds null still shows the indicator, with "{empty}" in
            // place of the text; as a format argument it is not parsed again, so the braces print
            // literally.
            error = "{empty}";
         }
         
         messageObjs[0] = error;
         // Example: with the default pattern and error "abc", the message is "[abc] is an invalid
         // value".
         String message = MessageFormat.format(Format, messageObjs);
         
         theMessage.setText(message);
         theEnabledFlag = true;
      } else {
         // error not found, turn off the indicator
         theEnabledFlag = false;
      }
      
      StringBuilder strBld = new StringBuilder();
      
      HTMLDebug.htmlComment(strBld, "Begin ApcBoundEntry: " + theEntry.toString());

      if (theEnabledFlag) {
         strBld.append(theEnabledWrapperTable.toHTML(inPageContext));
      } else {
         strBld.append(theDisabledWrapperTable.toHTML(inPageContext));
      }
      
      HTMLDebug.htmlComment(strBld,  "End ApcBoundEntry: " + theEntry.toString());

      strBld.trimToSize();
      
      return strBld;
   }
   
   /**
    * Both tables hold the same TextInput instance, so changes made through getEntry show in
    * whichever table is rendered.
    */
   private void setupUI() {
      setupEnabledUI();
      setupDisabledUI();
   }
   
   private void setupEnabledUI() {
      theEnabledWrapperTable.setBorder("0");
      
      TableRow row_1 = new TableRow();
      TableData iconData = new TableData();
      TableData infoData = new TableData();
      TableData entryData = new TableData();
      
      // error indicator + message in the top row
      iconData.setRowSpan("2");
      iconData.add(theIcon);
      
      infoData.add(theMessage);
      
      entryData.add(theEntry);
      
      row_1.add(iconData);
      row_1.add(infoData);
      
      theEnabledWrapperTable.add(row_1);
      // addRow places the entry in a second row under the message, next to the spanned icon.
      theEnabledWrapperTable.addRow(entryData);
   }
   
   private void setupDisabledUI() {
      theDisabledWrapperTable.setBorder("0");
      theDisabledWrapperTable.add(theEntry);
   }
}
