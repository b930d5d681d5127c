package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.apc.ApcSubMenuItem;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.table.TableData;
import com.meldevo.m11.components.WebServer.html.table.TableRow;
import com.meldevo.m11.components.WebServer.html.util.Anchor;
import com.meldevo.m11.components.WebServer.html.util.Image;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Top-level menu item with an open or closed bullet and a list of
 * sub-menu items.
 */
public class ApcMenuItem implements HTML {
  //M E M B E R S

  private boolean theSelectedFlag = false;

  // the rendered HTML menu item
  protected Text theText = new Text();

  // the text value of this object, specifically so
  // that things can access it.
  private String theTextValue = "";
  
  
  private Image theOpenBullet = null;
  private Image theClosedBullet = null;

  // the list of sub-menu items
  private Vector theSubMenuItems = new Vector();

  protected String theAction = "";
  protected String theTarget = null;

  //M E T H O D S

  //constructors
  public ApcMenuItem() {
    setupImages();
  }


  //methods

  /**
   * The window target of this menu.
   *
   * @param target  The new Target value
   */
  public void setTarget(String target) {
    theTarget = target;
  }


  public int addSubMenuItem(ApcSubMenuItem smi) {
    theSubMenuItems.addElement(smi);
    return theSubMenuItems.indexOf(smi);
  }


  public ApcSubMenuItem getSubMenuItem(int i) {
    return (ApcSubMenuItem) theSubMenuItems.elementAt(i);
  }


  public int getSubMenuItemCount() {
    return theSubMenuItems.size();
  }


  public void setAction(String action) {
    theAction = action;
  }


  public String getAction() {
    return theAction;
  }


  public Enumeration subSubMenuItems() {
    return theSubMenuItems.elements();
  }


  public void setSubMenuItemState(int item, boolean toggle) {
    getSubMenuItem(item).setSelected(toggle);
  }

  public void setText(String text) {
    // set to empty string if it comes in null
    if (text == null) {
      theTextValue = "";
    } else {
      theTextValue = text;
    }
    // set the text on the html element
    theText = new Text(theTextValue);
  }


  public void toggleSelected() {
    setSelected(!theSelectedFlag);
  }

  public void setSelected(boolean toggle) {
    theSelectedFlag = toggle;
  }

  public boolean isSelected() {
    return theSelectedFlag;
  }


  public StringBuilder toHTML(PageContext pc) {
    StringBuilder html = new StringBuilder();
    TableRow row = new TableRow();
    TableData menuImage = new TableData();
    TableData menuText = new TableData();
    HTMLDebug.htmlComment(html, "Begin ApcMenuItem: " + theTextValue);
    menuImage.setWidth("23");
    menuImage.setHeight("24");
    // The text cell spans 3 columns, which with the 23 pixel image cell fills the four menu
    // columns.
    menuText.setColumnSpan("3");

    Anchor site = new Anchor();

    // The target is set only when given, so by default links open in the current frame.
    if (theTarget != null) {
      site.setTarget(theTarget);
    }

    // add CSS tag
    site.setCssClass("APCMenuLevel1");
    // The text and the bullet link to the same action, so clicking either one toggles or opens the
    // item.
    site.setHypertextReference(theAction);

    Anchor image = new Anchor();
    image.setHypertextReference(theAction);

    if (theTarget != null) {
      image.setTarget(theTarget);
    }

    // An open bullet marks a selected item whose sub-items are listed below it.
    if (theSelectedFlag) {
      image.add(theOpenBullet);
    } else {
      image.add(theClosedBullet);
    }

    menuImage.add(image);

    site.add(theText);
    menuText.add(site);
    row.add(menuImage);
    row.add(menuText);
    html.append(row.toHTML(pc));
    HTMLDebug.htmlComment(html, "End ApcMenuItem: " + theTextValue);

    return html;
  }


  /**
   * Creates the open and closed bullet images.
   */
  private void setupImages() {
    theOpenBullet = new Image("images/openbullet.gif", "11", "11");
    theOpenBullet.setBorder("0");

    theClosedBullet = new Image("images/closedbullet.gif", "11", "11");
    theClosedBullet.setBorder("0");
  }

}
