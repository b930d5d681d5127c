package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the menu item for the left frame in the
 * Omaha UI.
 */
public class ApcMenuItem implements HTML {
  private boolean theSelectedFlag = false;
  protected Text theText = new Text();
  /**
   * Kept apart from theText so the debug comments can show the plain label.
   */
  private String theTextValue = "";
  private Image theOpenBullet = null;
  private Image theClosedBullet = null;
  private Vector theSubMenuItems = new Vector();
  /**
   * Before toHTML, ApcMenu overwrites this with a menu query string, so a value set earlier is
   * replaced.
   */
  protected String theAction = "";
  protected String theTarget = null;
/**
 * Creates a new menu item.
 */
public ApcMenuItem() {
  super();
  // Each item gets its own bullet images.
  setupImages();
}
/**
 * Adds a target attribute to a menu item.
 *<p>
 * @return void
 * @param aTarget String - The window name to deposit the content specified in the menu item.
 */
public void setTarget (String aTarget) {
  this.theTarget = aTarget;
}
/**
 * Adds a sub menu item to this menu item.
 *<p>
 * @return int - index of the sub menu item.
 * @param aSubMenuItem - Sub menu item to add.
 */
public int addSubMenuItem(ApcSubMenuItem aSubMenuItem) {
  theSubMenuItems.addElement(aSubMenuItem);
  // Returns the first matching position, so a duplicate item reports the index of its first copy.
  return theSubMenuItems.indexOf(aSubMenuItem);
}
/**
 * Returns the sub menu item based on index.
 *<p>
 * @return ApcSubMenuItem
 * @param aSubMenuItem - Index of the sub menu item to retrieve.
 */
public ApcSubMenuItem getSubMenuItem(int aSubMenuItem) {
  // The index is 0-based, while ApcMenuState numbers sub items from 1.
  return (ApcSubMenuItem)theSubMenuItems.elementAt(aSubMenuItem);
}
/**
 * Returns the number of sub menu item.
 *<p>
 * @return int number of sub menu items.
 */
public int getSubMenuItemCount() { 
  return theSubMenuItems.size(); 
}
/**
 * Adds an action to the menu item.
 *<p>
 * @param aAction - Action for the menu item.
 */
public void setAction(String aAction) {
  theAction = aAction;
}
/**
 * Returns the action assocaited to the menu item.
 *<p>
 * @return String - Action associated with this menu item.
 */
public String getAction() {
  return theAction;
}
/**
 * Returns an enumeration to iterate through the sub menu items.
 *<p>
 * @return Enumeration
 */
public Enumeration subSubMenuItems() {
  return theSubMenuItems.elements();
}
/**
 * Sets the state of a sub item.
 *<p>
 * @param aSubItemIndex index of the sub item.
 * @param aState boolean true = sub item showing.
 */
public void setSubMenuItemState(int aSubItemIndex, boolean aState) {
  getSubMenuItem(aSubItemIndex).setSelected(aState);
}
/**
 * Sets the text value of the menu item.
 *<p>
 * @return void
 * @param aText - Text value of the menu item.
 */
public void setText(String aText) {
  theTextValue = aText;
  theText = new Text(theTextValue);
}
/**
 * Toggles the selected flag.
 *<p>
 * @return void
 */
public void toggleSelected() {
  setSelected(!theSelectedFlag);
}
/**
 * Sets the selected flag to the specified value.
 *<p>
 * @return void
 * @param aSelected - Selected flag.
 */
public void setSelected(boolean aSelected) {
  theSelectedFlag = aSelected;
}
/**
 * Returns the selected flag.
 *<p>
 * @return boolean
 */
 public boolean isSelected() { 
  return theSelectedFlag; 
}
/**
 * Creates HTML output from the menu item.
 *<p>
 * @return StringBuffer - HTML output.
 * @param aPageContext PageContext - Information about the HTML page
 * including any state to maintain between the client and the server.
 */
public StringBuilder toHTML(PageContext aPageContext) {
  final StringBuilder lHTML = new StringBuilder();
  final TableRow lRow = new TableRow();
  final TableData lBulletTD = new TableData();
  final TableData lTextTD = new TableData();

  HTMLDebug.htmlComment(lHTML, "Begin ApcMenuItem: " + theTextValue);
  // Set up the bullet table data cell (TD).
  lBulletTD.setWidth("23");
  lBulletTD.setHeight("24");

	// Set up the centered text TD.
  lTextTD.setColumnSpan("3");

  final Anchor lTextAnchor = new Anchor();

  // With no target, the browser's default target is used, which is normally the menu frame.
  if (theTarget != null)
  {
    lTextAnchor.setTarget(theTarget);
  }

	lTextAnchor.setCssClass("APCMenuLevel1");
  lTextAnchor.setHypertextReference(theAction);

  final Anchor lBulletAnchor = new Anchor();
	lBulletAnchor.setHypertextReference(theAction);
  if (theTarget != null)
  {
    lBulletAnchor.setTarget(theTarget);
  }

  // An open bullet marks an expanded parent; a closed bullet marks a collapsed one.
  if (theSelectedFlag) {
    lBulletAnchor.add(theOpenBullet);
  } else {
    lBulletAnchor.add(theClosedBullet);
  }
  
  // Add the closed or open bullets.
  lBulletTD.add(lBulletAnchor);

  // Add the text to the centered TD.
  lTextAnchor.add(theText);
  lTextTD.add(lTextAnchor);
  
  // Add the bullet and text TD's to the row.
  lRow.add(lBulletTD);
  lRow.add(lTextTD);
  lHTML.append(lRow.toHTML(aPageContext));
  HTMLDebug.htmlComment(lHTML, "End ApcMenuItem: " + theTextValue);
  return lHTML;
}
/**
 * Setup so images are ready to use when the menu item is rendered.
 *<p>
 * @return void
 */
private void setupImages() {
  theOpenBullet = new Image("images/openbullet.gif", "11", "11");
  theOpenBullet.setBorder("0");

  theClosedBullet = new Image("images/closedbullet.gif", "11", "11");
  theClosedBullet.setBorder("0");
}

}
