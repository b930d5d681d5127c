package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.PageContext;

import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is a state object used by the menu to maintain 
 * state across page invocations.
 */
public class ApcMenuState implements Cloneable {
   public static final String kLanguageKey = "Lang";
   public static final String kOpenMenuKey = "Open";
   public static final String kClosedMenuKey = "Closed";
   public static final String kThisMenuKey = "This";
   public static final String kSelectedMenuKey = "Selected";
   public static final String kActionKey = "Action";

   /**
    * 0 is also a real item index, so "invalid" cannot be told apart from the first item.
    */
   public static final int kInvalidMenuItem = 0;
   public static final String kDefaultLanguage = "en_US";
   public static final String kDefaultServlet = "/menu";
   public static final String kMenuSeparator = "+";
   public static final String kMenuItemSeparator = ",";
   private String theLanguage = kDefaultLanguage;
   private Vector theItems = new Vector();
   public int theSelectedMenuItem = kInvalidMenuItem;
   /**
    * Starts at 1 because sub items are numbered from 1, and 0 means the parent.
    */
   public int theSelectedSubMenuItem = 1;
   public int theThisMenuItem = kInvalidMenuItem;
   public int theThisSubMenuItem = kInvalidMenuItem;
   public String Servlet = kDefaultServlet;
   public String Action = "";
/**
 * ApcMenuState constructor.
 */
public ApcMenuState() {
  super();
  for (int lCount = 0; lCount < ApcMenu.kMaxMenuItem; lCount++) {
    theItems.addElement(new Boolean(false));
  }
  // The first menu item starts expanded.
  theItems.setElementAt(new Boolean(true), 0);
}
public void setThis(int item, int subitem) {
  theThisMenuItem = item;
  theThisSubMenuItem = subitem;
}
/**
 * Adds an item for processing.
 */
public void addItem(int aItem, boolean aState) {
  // The index must be below ApcMenu.kMaxMenuItem, or setElementAt throws.
  theItems.setElementAt(new Boolean(aState), aItem);
}
/**
 * Returns the state of a page item.
 *<p>
 * @param aItem int item index number.
 * @return boolean state of page item (open/closed)
 */
public boolean getItemState(int aItem) {
  return ((Boolean)theItems.elementAt(aItem)).booleanValue();
}
/**
 * Processing order is open, closed, selected, action, then This; an index in both lists ends up
 * closed, and the This toggle is applied last.
 */
public void parseQuery(PageContext aPageContext) {
  String lValue = aPageContext.getPostQueryValue(kLanguageKey);

  // Get/Set any language setting
  if (lValue != null) {
    theLanguage = lValue;
  }

  // Get/Set any menu options that need to be open
  lValue = aPageContext.getPostQueryValue(kOpenMenuKey);
  if (lValue != null) {
    final StringTokenizer lTokens = new StringTokenizer(lValue, 
      ApcMenuState.kMenuItemSeparator, false);
    while (lTokens.hasMoreTokens()) {
      // A token that is not a number throws NumberFormatException, and an index of kMaxMenuItem or
      // more throws out of range; neither is caught here.
      final int lOpenOptionNum = Integer.valueOf(new String(lTokens.nextToken())).intValue();
      theItems.setElementAt(new Boolean(true), lOpenOptionNum);
    }
  }
  // Get/Set any menu options that need to be closed
  lValue = aPageContext.getPostQueryValue(kClosedMenuKey);
  if (lValue != null) {
    final StringTokenizer lTokens = new StringTokenizer(lValue, 
      ApcMenuState.kMenuItemSeparator, false);
    while (lTokens.hasMoreTokens()) {
      final int lCloseOptionNum = Integer.valueOf(new String(lTokens.nextToken())).intValue();
      theItems.setElementAt(new Boolean(false), lCloseOptionNum);
    }
  }
  // Get/Set any menu options that were selected
  lValue = aPageContext.getPostQueryValue(kSelectedMenuKey);
  if (lValue != null) {
    final StringTokenizer lTokens = new StringTokenizer(lValue, 
      ApcMenuState.kMenuItemSeparator, false);
    // Expects two comma-separated numbers; a value with only one throws NoSuchElementException.
    theSelectedMenuItem = Integer.valueOf(new String(lTokens.nextToken())).intValue();
    theSelectedSubMenuItem = Integer.valueOf(new String(lTokens.nextToken())).intValue();
  }

  // Get/Set any last action so we can show the proper HTML on the right
  lValue = aPageContext.getPostQueryValue(kActionKey);
  if (lValue != null) {
    Action = lValue;
  }

  // Get any this menu item flags so we can toggle the correct state.
  lValue = aPageContext.getPostQueryValue(kThisMenuKey);
  if (lValue != null) {
    final StringTokenizer lTokens = new StringTokenizer(lValue, 
      ApcMenuState.kMenuItemSeparator, false);
    theThisMenuItem = Integer.valueOf(new String(lTokens.nextToken())).intValue();
    theThisSubMenuItem = Integer.valueOf(new String(lTokens.nextToken())).intValue();
    // Only a click on a parent (sub item 0) flips that parent's open state; a sub item click
    // leaves it alone.
    if (theThisSubMenuItem == kInvalidMenuItem) {
      final Boolean lItem = (Boolean)theItems.elementAt(theThisMenuItem);
      theItems.setElementAt(new Boolean(!lItem.booleanValue()), theThisMenuItem );
    }
  }
}
/**
 * Associates a query string with menu item and therefore the option.
 * Menu option separators are used to link the state of each 
 * menu option a page item to the query string.
 *<p>
 * @return String.
 */
public String getQueryString() {
 
  final StringBuffer lBuff = new StringBuffer();
  lBuff.append(Servlet + "?");
  lBuff.append(kLanguageKey + "=" + encodeValue(theLanguage) + "&");
  
  lBuff.append(kOpenMenuKey + "=");
  int lCount = theItems.size();
  for (int lItem = 0; lItem < lCount; lItem++) {
    if (((Boolean)theItems.elementAt(lItem)).booleanValue()) {
      lBuff.append(lItem);
      // A separator is skipped only after the last index, so a list can end in a trailing comma,
      // e.g. items 0,2 open of 4 gives "0,2,". The tokenizer ignores the empty token.
      if (lItem + 1 != lCount) {
        lBuff.append(ApcMenuState.kMenuItemSeparator);
      }
    }
  }
  
  lBuff.append("&" + kClosedMenuKey + "=");
  lCount = theItems.size();
  for (int lItem = 0; lItem < lCount; lItem++) {
    if (!((Boolean)theItems.elementAt(lItem)).booleanValue()) {
      lBuff.append(lItem);
      if (lItem + 1 != lCount) {
        lBuff.append(ApcMenuState.kMenuItemSeparator);
      }
    }
  }
  
  lBuff.append("&" + kSelectedMenuKey + "=");
  // Written as "menu,sub", e.g. "1,2", in the same order parseQuery reads.
  lBuff.append(theSelectedMenuItem 
    + ApcMenuState.kMenuItemSeparator 
    + theSelectedSubMenuItem);
    
  lBuff.append("&" + kThisMenuKey + "=");
  lBuff.append(theThisMenuItem 
    + ApcMenuState.kMenuItemSeparator 
    + theThisSubMenuItem);
    
  lBuff.append("&" + kActionKey + "=" + encodeValue(Action));
  
  return lBuff.toString();
}
/**
 * URL-encodes a query string value.
 *<p>
 * @param aValue String - value to encode.
 * @return String - encoded value.
 */
private static String encodeValue(String aValue) {
  // The one-argument encode uses the platform default charset.
  return (aValue == null) ? null : URLEncoder.encode(aValue);
}
}
