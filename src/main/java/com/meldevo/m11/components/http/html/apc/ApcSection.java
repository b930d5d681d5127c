package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.ApplyButton;
import com.meldevo.m11.components.webserver.html.form.ResetButton;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;

/**
 * This class implements the various sections on an Omaha UI
 * page.
 */
public class ApcSection implements HTML {
  /**
   * setupTable is never called, so this table keeps the Table defaults for border and width.
   */
  Table theTable = new Table();

/**
 * Adds a section row.
 *<p>
 * @param aUserData HTML - Usually text based pieces of data.
 * @param aOption HTML - Usually the input to edit the data.
 */
public void add(HTML aUserData, HTML aOption) {  
  // A row is indent 4%, data 60%, option 35% and a filler cell, about 99% in total.
  theTable.add(createRow(aUserData, aOption));
}
/**
 * Adds buttons at the bottom of a section.
 */
public void addButtons() { 
  theTable.add(createButtons("Apply"));
}
/**
 * Adds buttons at the bottom of a section.
 *<p>
 * @param aName String - name of apply button.
 */
public void addButtons(String aName) { 
  // The name is the Apply button's label; a Reset button always follows it.
  theTable.add(createButtons(aName));
}
/**
 * Adds a row that acts as spacer between sections.
 */
public void addSpacer() {
  theTable.add(createFiller());
}
/**
 * Returns the HTML for this section.
 *<p>
 * @return StringBuffer
 * @param aPageContext PageContext of the page.
 */
public StringBuilder toHTML(PageContext aPageContext) {
  final StringBuilder lHTML = new StringBuilder();
  lHTML.append(theTable.toHTML(aPageContext));
  return lHTML;
}
/**
 * Sets up the table's general attributes.
 *<p>
 * @return void
 */
private void setupTable() {
  this.theTable.setBorder("0");
  this.theTable.setWidth("100%");
}
/**
 * Creates an indent table data item.
 *<p>
 * @return TableData
 */
private TableData createIndent() {
  final TableData lTD = new TableData();
  lTD.setWidth("4%");
  lTD.add(new NonBlankSpace());
  return lTD;
}
/**
 * Creates a row for entering a piece of data.
 *<p>
 * @return TableRow
 * @param aData HTML - piece of data to display in a line.
 * @param aOptionHTML HTML - the option such as radio buttons
 * or a input box for editting the data.
 */
private TableRow createRow(HTML aData, HTML aOptionHTML) {
  final TableRow lRow = new TableRow();
  final TableData lDataTD = new TableData(aData);
  final TableData lOptionsTD = new TableData(aOptionHTML);
  lDataTD.setWidth("60%");
  lOptionsTD.setWidth("35%");

  lRow.add(createIndent());
  lRow.add(lDataTD); 
  lRow.add(lOptionsTD);
  lRow.add(createFiller());
  return lRow;
}
/**
 * Creates a row for showing a group of buttons.
 *<p>
 * @return TableRow
 */
private TableRow createButtons(String aName) {
  final TableRow lRow = new TableRow();
  final TableData lTempTD = new TableData();
  final TableData lButtonTD = new TableData();
  // The 45% blank cell pushes the buttons right, roughly under the option column.
  lTempTD.setWidth("45%");
  lTempTD.setHeight("6");
  lTempTD.add(new NonBlankSpace());

  lButtonTD.setWidth("18%");
  lButtonTD.setHeight("6");
  lButtonTD.add(new ApplyButton(aName));
  lButtonTD.add(new NonBlankSpace());
  lButtonTD.add(new ResetButton());

  lRow.add(createIndent());
  lRow.add(lTempTD);
  lRow.add(lButtonTD);
  return lRow;
}
/**
 * Creates a table data item that holds a filler cell without
 * any data but there to keep spacing within the table layout.
 *<p>
 * @return TableData
 */
private TableData createFiller() {
  final TableData lTD = new TableData();
  // The 6 px height and the non-breaking space keep the empty cell from collapsing, so it keeps
  // its spacing.
  lTD.setHeight("6");
  lTD.add(new NonBlankSpace());
  return lTD;
}
}
