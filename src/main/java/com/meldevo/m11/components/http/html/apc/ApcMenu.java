package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.apc.ApcFont;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.AAOL.AAOLPCNetworkShutdownURL;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class implements the menu for the left frame of the 
 * Omaha UI.
 */
public class ApcMenu implements HTML {
  /**
   * Upper bound on top-level menu entries: ApcMenuState sizes its open/closed flag list to this
   * count, so each menu index must be below it or getItemState fails.
   */
  public static final int kMaxMenuItem = 4;
  private static final String kResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";
  private static final String kAAOLId = "AAOL";

  /**
   * Order matters: the position of an item here is the index carried in the query string and used
   * to look up its open/closed state.
   */
  Vector theMenuItems = new Vector();
  Image theMenuGraphic = null;
  private String theAAOLText;
  /**
   * Not used by toHTML, which builds a fresh wrapper table for each render.
   */
  Table theWrapper = new Table();

/**
 * Adds a graphic.
 *<p>
 * @return void
 * @param aImage - Image to display.
 */
public void addMenuGraphic(Image aImage) {
  theMenuGraphic = aImage;
}

/**
 * Adds an item to the menu.
 *<p>
 * @return int - index of menu item in menu.
 * @param aApcMenuItem - Menu item to add.
 */
public int addMenuItem(ApcMenuItem aApcMenuItem) {
  theMenuItems.addElement(aApcMenuItem);
  // Returns the first matching position, so adding the same item twice returns the index of its
  // first copy.
  return theMenuItems.indexOf(aApcMenuItem);
}
/**
 * Returns the menu item based on index.
 *<p>
 * @return ApcMenuItem
 * @param aMenuItemIndex - Index of the menu item to retrieve.
 */
public ApcMenuItem getMenuItem(int aMenuItemIndex) {
  return (ApcMenuItem)theMenuItems.elementAt(aMenuItemIndex);
}
/**
 * Returns number of menu items.
 *<p>
 * @return int - menu item count.
 */
public int getMenuItemCount() { 
  return theMenuItems.size(); 
}
/**
 * Initializes the table attributes.
 *<p>
 * @param aMainTable Table - main wrapper table
 * @param aMenuTable Table - menu items table
 */
private void setupTables(Table aMainTable, Table aMenuTable) {
  // Setup the main wrapper table for the entire menu.
  aMainTable.setBorder("0");
  aMainTable.setWidth("100%");
  aMainTable.setHeight("100%");
  aMainTable.setBackgroundColor("#003366");
  aMainTable.setCellPadding("0");
  aMainTable.setCellSpacing("0");

  // Setup the menu table.
  aMenuTable.setBorder("0");
  aMenuTable.setWidth("100%");
  aMenuTable.setCellPadding("0");
  aMenuTable.setCellSpacing("0");
  final TableData lTd = new TableData();
  lTd.setVerticalAlignment("top");
  lTd.add(aMenuTable);
  aMainTable.add(new TableRow(lTd));
}
/**
 * Creates HTML output for the Menu.
 *<p>
 * @return StringBuffer - HTML output.
 * @param aPageContext PageContext - Information about the HTML page
 * including any state to maintain between the client and the server.
 */
public StringBuilder toHTML(PageContext aPageContext) {
  // The page context must hold an ApcMenuState under "State", or the cast or the first state
  // access fails.
  final ApcMenuState lMenuState = (ApcMenuState)aPageContext.getValue("State");
  final StringBuilder lHTML = new StringBuilder();
  String lAction = null;
  // Runs before the menu is built so the link text is ready when addAAOL renders; if the bundle
  // lookup fails, the text keeps its earlier value.
  setupLanguage(aPageContext.getLocale());
  final Table lMenuTable = new Table();
  // Sizing and the top-aligned cell holding the menu table must be set on the wrapper before any
  // rows are added to the menu table.
  final Table lWrapper = new Table();
  setupTables(lWrapper, lMenuTable);

  if (theMenuGraphic != null) {
    TableRow tr = new TableRow();
    TableData td = new TableData();
    Division div = new Division();

    // Spans four columns to match the separator rows, which hold three bullet cells and one text
    // cell.
    td.setColumnSpan("4");
    div.setAlignment("center");
    div.add(theMenuGraphic);
    td.add(div);
    tr.add(td);  
    lMenuTable.add(tr);
    lMenuTable.add(new ApcMenuItemSeparator());
  }
  // A nonzero sub item in "This" means the last click was on a sub item, so that click becomes the
  // selection; a click on a parent (sub item 0) leaves the selection unchanged.
  if (lMenuState.theThisSubMenuItem != 0) {
    lMenuState.theSelectedMenuItem = lMenuState.theThisMenuItem;
    lMenuState.theSelectedSubMenuItem = lMenuState.theThisSubMenuItem;
  }

  final int lItemCount = this.getMenuItemCount();
  final Vector lRewritten = new Vector();
  for (int lItem = 0; lItem < lItemCount; lItem++) {
    final ApcMenuItem lMenuItem = getMenuItem(lItem);
    if (lMenuItem != null) {
      // Sub item 0 marks a link on the parent itself, so following it toggles that parent's open
      // state during parseQuery.
      lMenuState.setThis(lItem, 0);
      lMenuItem.setSelected(lMenuState.getItemState(lItem));

      // Reset the action for the parent menu item.
      lMenuState.Action = "";

      // Set up the HttpAction to come back and toggle the menu.
      lMenuItem.setAction(lMenuState.getQueryString());
      // Add this menu item (parent) to the table.
      lMenuTable.add(lMenuItem);
      if (lMenuItem.isSelected()) {
        // Add all of the actions for the sub menu items.
        final int lSubItemCount = lMenuItem.getSubMenuItemCount();
        // Sub items are numbered from 1 in the state, because 0 is reserved for the parent; the
        // list itself is indexed from 0.
        for (int lSubItem = 1; lSubItem <= lSubItemCount; lSubItem++) {
          final ApcSubMenuItem lSubMenuItem = lMenuItem.getSubMenuItem(lSubItem - 1);
          if (lSubMenuItem != null) {
            // The selected sub item is checked only when its parent is open; if several match, the
            // last one's action is the one run.
            if (lMenuState.theSelectedMenuItem == lItem && 
                lMenuState.theSelectedSubMenuItem == lSubItem) {
              lSubMenuItem.setSelected(true);
              // Save this action as it will be invoked later.
              lAction = lSubMenuItem.getAction();
            }
            // Set before getQueryString so each sub item link records itself as the clicked entry.
            lMenuState.setThis(lItem, lSubItem);
            if (lSubMenuItem.isJavaScript()) {
              // Reset the action and have java script run it.
              lMenuState.Action = "";
              // JavaScript actions keep their own target instead of a link back to the menu, and
              // Action is cleared so later links do not carry it.
              lSubMenuItem.setAction(lSubMenuItem.getAction());
            } else {
              lMenuState.Action = lSubMenuItem.getAction();
              lRewritten.addElement(lSubMenuItem);
              lRewritten.addElement(lSubMenuItem.getAction());
              // Stores the real target in Action, then replaces the link with a round trip to the
              // menu servlet, so the menu redraws and then opens that target.
              lSubMenuItem.setAction(lMenuState.getQueryString());
            }
            lMenuTable.add(lSubMenuItem);
          }
        }
      }
    }
  }
  addAAOL(aPageContext, lMenuTable);

  // Run the action associated with the last sub menu item selected.
  if (lAction != null) {
    final StringBuffer lActionBuff = new StringBuffer();
    // Loads the selected sub item's target into the second frame once the menu has drawn. The
    // action text is written into the script unescaped.
    lActionBuff.append("<SCRIPT>parent.frames[1].location.href=\"" + lAction + "\"</SCRIPT>");
    lWrapper.add(new Text(lActionBuff.toString()));
  }
  HTMLDebug.htmlComment(lHTML, "Begin ApcMenu");
  lHTML.append(lWrapper.toHTML(aPageContext));
  // Give the rewritten sub items their own actions back for the next render.
  for (int k = 0; k < lRewritten.size(); k += 2) {
    ((ApcSubMenuItem)lRewritten.elementAt(k)).setAction((String)lRewritten.elementAt(k + 1));
  }
  HTMLDebug.htmlComment(lHTML, "End ApcMenu");
  return lHTML;
}
/**
 * Toggles the currently selected menu item.
 *<p>
 * @param aItem int index of the menu item.
 */
private void toggleMenuItem(int aItem) {
  // Index 0 is both the first menu item and the invalid marker, so the first item is never toggled
  // here.
  if (aItem != ApcMenuState.kInvalidMenuItem) {
    this.getMenuItem(aItem).toggleSelected();
  }
}
/**
 * Toggles the currently selected sub menu item.
 *<p>
 * @param aItem int index of the menu item.
 * @param aSubItem int index of the sub menu item.
 */
private void toggleSubMenuItem(int aItem, int aSubItem) {
  if (aItem != ApcMenuState.kInvalidMenuItem) {
    this.getMenuItem(aItem).getSubMenuItem(aSubItem).toggleSelected();
  }
}
/**
 * Build the AAOL link at the bottom of the menu.
 * <p>
 * @param aPageContext PageContext - Information about the HTML page
 * including any state to maintain between the client and the server.
 * @param aMenuTable Table - menu table to add AAOL link to.
 */
private void addAAOL(PageContext aPageContext, Table aMenuTable) {

  // Add a separator
  aMenuTable.addRow(new ApcMenuItemSeparator());

  // "Squareicon" is a table of 2 columns and one row.
  final Table lInternetTable = new Table();
  lInternetTable.setCellPadding("0");
  lInternetTable.setCellSpacing("0");
  lInternetTable.setBorder("0");
  // 130 px roughly matches the two cells: 60 for the image plus 69 for the text.
  lInternetTable.setWidth("130");

  // First cell in the row
  final Image lImage = new Image("images/aaolsquare.gif", "40", "60");
  lImage.setBorder("0");
  final TableData lInternetImageTD = new TableData();
  lInternetImageTD.setAlignment("center");
  lInternetImageTD.setBackgroundColor("003366");
  lInternetImageTD.setWidth("60");
  lInternetImageTD.setHeight("35");

  // Next cell to the right
  final ApcFont lFont = new ApcFont("-2", "#FFFFFF");
  lFont.add(new Text(theAAOLText));
  final TableData lInternetTextTD = new TableData();
  lInternetTextTD.setBackgroundColor("003366");
  lInternetTextTD.setWidth("69");
  lInternetTextTD.setHeight("35");
  lInternetTextTD.setAlignment("center");

  // Get the AAOL link from the page context.
  final String lAAOLLink  = (String)aPageContext.get(AAOLPCNetworkShutdownURL.kOid);

  final Anchor lImageA = new Anchor();
  lImageA.setStyle("visited: white;");
  lImageA.setTarget("_blank");
  lImageA.setHypertextReference(lAAOLLink);
  lImageA.add(lImage);

  final Anchor lFontA = new Anchor();
  lFontA.setStyle("visited: white;");
  lFontA.setTarget("_blank");
  lFontA.setHypertextReference(lAAOLLink);
  lFontA.add(lFont);

  lInternetImageTD.add(lImageA);
  lInternetTextTD.add(lFontA);
  
  // Build the row to hold both cells.
  final TableRow lInternetRow = new TableRow();
  lInternetRow.add(lInternetImageTD);
  lInternetRow.add(lInternetTextTD);

  lInternetTable.add(lInternetRow);
  // Add the squareicon
  aMenuTable.add(new Text ("\n\n<!-- Beginning AAOL -->\n\n"));
  final TableRow lIconRow = new TableRow();
  final TableData lStartIconCol = new TableData();
  final TableData lEndIconCol = new TableData();
  // Uses the same 4% indent cell as ApcSection, and the link table spans the three columns that
  // remain.
  lStartIconCol.setWidth("4%");
  lStartIconCol.add(new NonBlankSpace());
  lEndIconCol.setColumnSpan("3");
  lEndIconCol.add(lInternetTable);
  lIconRow.add(lStartIconCol);
  lIconRow.add(lEndIconCol);
  aMenuTable.add(lIconRow);
  aMenuTable.add(new Text ("\n\n<!-- End AAOL -->\n\n"));
}
/**
 * Sets up the language type used in the page.
 * <p>
 * @param aLocale Locale - to be used for page.
 */
public void setupLanguage(Locale aLocale) {
  // Starts as the bundle name so the trace names the bundle if getBundle fails, and the AAOL key
  // if only that string is missing.
  String key = kResourceFile;
  try {
    final ResourceBundle bundle = ResourceBundle.getBundle(kResourceFile, aLocale);
  
    key = kAAOLId;
    theAAOLText = bundle.getString(key);
  } catch (MissingResourceException exception) {
    DEBUG.Trace("Http cannot load a needed resource called: " + key);
    DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(exception));
  }
}
}
