package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.apc.ApcMenuState;
import com.meldevo.m11.components.webserver.html.apc.ApcSubMenuItem;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.document.Division;
import com.meldevo.m11.components.WebServer.html.table.Table;
import com.meldevo.m11.components.WebServer.html.table.TableData;
import com.meldevo.m11.components.WebServer.html.table.TableRow;
import com.meldevo.m11.components.WebServer.html.util.Image;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Navigation menu built from top-level menu items.  The sub-menu items of a
 * selected top-level item are shown below it, and the state of the menu is
 * read from the "State" value of the page context.
 */
public class ApcMenu implements HTML {
  //C O N S T A N T S

  /**
   * The maximum number of top-level menu items.
   */
  public final static int kMaxMenuItem = 4;

  /**
   * Localized resource file.
   */
  private static final String kResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";

  /**
   * The key for Advance Operations menu region
   */
  private static final String kAAOLId = "AAOL";

  //M E M B E R S

  // bound to the resource file, a.k.a resource bundle
  private String theAAOLText;

  Vector theMenuItems = new Vector();
  Image theMenuGraphic = null;
  Table theWrapper = new Table();

  //M E T H O D S
  //--------- (class protected) methods used to create and process the menu items

  /**
   * Grabs the image.
   */
  public void addMenuGraphic(Image graphic) {
    theMenuGraphic = graphic;
  }


  public int addMenuItem(ApcMenuItem item) {
    theMenuItems.addElement(item);
    return theMenuItems.indexOf(item);
  }


  public ApcMenuItem getMenuItem(int i) {
    return (ApcMenuItem) theMenuItems.elementAt(i);
  }


  public int getMenuItemCount() {
    return theMenuItems.size();
  }


  /**
   * Sets up the toplevel table attributes.
   */
  private void setupTables(Table outerTable, Table innerTable) {
    outerTable.setBorder("0");
    outerTable.setWidth("100%");
    outerTable.setHeight("100%");
    outerTable.setBackgroundColor("#003366");
    outerTable.setCellPadding("0");
    outerTable.setCellSpacing("0");

    innerTable.setBorder("0");
    innerTable.setWidth("100%");
    innerTable.setCellPadding("0");
    innerTable.setCellSpacing("0");

    // add the inner table to the outer table
    TableData data = new TableData();
    data.setVerticalAlignment("top");
    data.add(innerTable);
    outerTable.add(new TableRow(data));
  }


  public StringBuilder toHTML(PageContext pc) {
    // The page context must hold an ApcMenuState under "State". If it is missing the cast succeeds
    // on null and the state accesses below throw.
    ApcMenuState state = (ApcMenuState) pc.getValue("State");

    // dynamically load the right resource file
    setupLanguage(pc.getLocale());

    String javaAction = null;

    Table wrapTable = new Table();

    // A fresh wrapper and inner table are built on every render.
    Table wrapper = new Table();
    setupTables(wrapper, wrapTable);

    if (theMenuGraphic != null) {
      TableRow menuGraphicRow = new TableRow();
      TableData menuGraphicData = new TableData();
      Division div = new Division();
      menuGraphicData.setColumnSpan("4");
      div.setAlignment("center");
      div.add(theMenuGraphic);
      menuGraphicData.add(div);
      menuGraphicRow.add(menuGraphicData);
      wrapTable.add(menuGraphicRow);

      // separate the graphic from the menu items
      ApcMenuItemSeparator sep = new ApcMenuItemSeparator();
      wrapTable.add(sep);
    }

    // When a sub-item is current, copy the "this*" state to the
    // "selected*" state so that the menu opens at that sub-item.
    if (state.theThisSubMenuItem != 0) {
      state.theSelectedMenuItem = state.theThisMenuItem;
      state.theSelectedSubMenuItem = state.theThisSubMenuItem;
    }

    int count = getMenuItemCount();
    Vector rewritten = new Vector();

    for (int i = 0; i < count; i++) {
      ApcMenuItem curItem = getMenuItem(i);

      if (curItem != null) {
        // Sub-item index 0 stands for the top-level item itself; sub-items are numbered from 1.
        state.setThis(i, 0);
        curItem.setSelected(state.getItemState(i));

        // the toplevel item anchor links to the menu state without an action
        state.action = "";
        curItem.setAction(state.getQueryString());
        wrapTable.add(curItem);

        // Is is selected? then add the sub-items to the display
        if (curItem.isSelected()) {
          int subitemcount = curItem.getSubMenuItemCount();
          // j starts at 1, matching the state's sub-item numbering, and getSubMenuItem takes the
          // 0-based index j - 1.
          for (int j = 1; j <= subitemcount; j++) {
            // for this menuitem add each subItem
            ApcSubMenuItem curSubMenuItem = curItem.getSubMenuItem(j - 1);

            if (curSubMenuItem != null) {
              // mark the selected sub-item and remember its action;
              // this needs to happen before the action is rewritten
              if (state.theSelectedMenuItem == i && state.theSelectedSubMenuItem == j) {
                curSubMenuItem.setSelected(true);
                // The action is read before the item's action is replaced with a query string
                // below; reading it afterwards would return the rewritten link.
                javaAction = curSubMenuItem.getAction();
              }

              state.setThis(i, j);
              if (curSubMenuItem.isJavaScript()) {
                // javascript items keep their own action
                state.action = "";
                curSubMenuItem.setAction(curSubMenuItem.getAction());
              } else {
                // other items link to the menu state carrying their action
                state.action = curSubMenuItem.getAction();
                rewritten.addElement(curSubMenuItem);
                rewritten.addElement(curSubMenuItem.getAction());
                curSubMenuItem.setAction(state.getQueryString());
              }
              wrapTable.add(curSubMenuItem);
            }
          }
        }
      }
    }

    // load the selected sub-item's page into the client frame
    if (javaAction != null) {
      StringBuilder javaCode = new StringBuilder();
      javaCode.append("<SCRIPT>");
      javaCode.append("parent.frames[1].location.href=\"");
      javaCode.append(javaAction);
      javaCode.append("\"");
      javaCode.append("</SCRIPT>");
      wrapper.add(new Text(javaCode.toString()));
    }

    StringBuilder html2 = new StringBuilder();
    HTMLDebug.htmlComment(html2, "Begin ApcMenu");    
    html2.append(wrapper.toHTML(pc));
    // give the rewritten sub-items their own actions back for the next render
    for (int k = 0; k < rewritten.size(); k += 2) {
      ((ApcSubMenuItem) rewritten.elementAt(k)).setAction((String) rewritten.elementAt(k + 1));
    }
    HTMLDebug.htmlComment(html2, "End ApcMenu");
       
    return html2;
  }

  private void toggleMenuItem(int item) {
    if (item != 0) {
      getMenuItem(item).toggleSelected();
    }
  }

  private void toggleSubMenuItem(int item, int subItem) {
    if (item != 0) {
      getMenuItem(item).getSubMenuItem(subItem).toggleSelected();
    }
  }

  /**
   * Sets up the Messages objects.
   */
  public void setupLanguage(Locale loc) {
    String currentId = kResourceFile;

    try {
      ResourceBundle resx = ResourceBundle.getBundle(kResourceFile, loc);
      currentId = kAAOLId;
      // currentId is switched to the key name first, so the trace names the key when only the key
      // is missing, and the bundle when the bundle is missing.
      theAAOLText = resx.getString(currentId);
    } catch (MissingResourceException ex) {
      DEBUG.Trace("Http cannot load a needed resource called: " + currentId);
      DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(ex));
    }
  }
}
