package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.autoupdate.AutoUpdateComponent;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Nav;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.model.MenuItem;
import com.meldevo.m11.components.webserver.util.MenuHelper;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApcMenu implements HTML {
	private static final Logger logger = LogManager.getLogger(ApcMenu.class);

	private ServiceManager services;
	private List<MenuItem> menuList = new ArrayList<>();

	/**
	 * The maximum number of top-level items of the frameset menu: OmahaMenuPage adds at most six
	 * (system, UPS, link, help, logout, debug).
	 */
	public final static int kMaxMenuItem = 6;

	// top-level items and graphic of the frameset menu, laid out as a table by menuItemsToHTML
	private Vector<ApcMenuItem> theMenuItems = new Vector<>();
	private Image theMenuGraphic = null;

	/**
	 * Constructor of the frameset menu, on the application's service manager.
	 */
	public ApcMenu() {
		this(ServiceManager.getInstance());
	}

	/**
	 * Constructor
	 *
	 * @param sm the service manager
	 */
	public ApcMenu(@NonNull ServiceManager sm) {
		this.services = sm;
	}

	/**
	 * Returns the menu list
	 *
	 * @return List of menu items
	 */
	public List<MenuItem> getMenuList() {
		return menuList;
	}

	/**
	 * Adds a new menu item
	 *
	 * @param item the menu item
	 */
	public void addMenu(MenuItem item) {
		menuList.add(item);
	}

	/**
	 * Clears the menu list
	 */
	public void clearMenuList() {
		menuList.clear();
	}

	/**
	 * Sets the graphic shown above the items of the frameset menu.
	 */
	public void addMenuGraphic(Image graphic) {
		theMenuGraphic = graphic;
	}

	/**
	 * Adds a top-level item to the frameset menu.
	 *
	 * @return the index of the item
	 */
	public int addMenuItem(ApcMenuItem item) {
		theMenuItems.addElement(item);
		return theMenuItems.indexOf(item);
	}

	/**
	 * Formats the HTML code
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		if (!theMenuItems.isEmpty()) {
			return menuItemsToHTML(context);
		}

		// The helper fills this.menuList before the loop below reads it, so items added by callers
		// are kept and the helper's items follow them; call clearMenuList first to rebuild from
		// scratch.
		new MenuHelper(services).createMenu(this, context);

		// The returned path is discarded, so this call only writes the debug log line.
		getServletPath(context);
		StringBuilder sb = new StringBuilder();

		// Main menu
		Nav menu = new Nav();
		menu.setId("menu");

		if (AutoUpdateComponent.isJapanese()) {
			menu.setCssClass("ui-corner-all japanese");
		} else {
			menu.setCssClass("ui-corner-all");
		}

		// This local hides the menuList field; the loop below reads the field through
		// this.menuList.
		UnOrderedList menuList = new UnOrderedList();
		menu.add(menuList);

		// Three levels are rendered; a sub menu below the second level is not written out.
		for (MenuItem item : this.menuList) {
			// Indent 1
			ListItem listItem = createMenuListItem(item, "mainMenuLevelListItem");
			menuList.add(listItem);

			if (item.hasSubMenu()) {
				// Indent 2
				UnOrderedList subMenuList = new UnOrderedList();
				subMenuList.setCssClass("firstLevelMenuList");
				listItem.add(subMenuList);

				for (MenuItem subItem : item.getSubMenu()) {
					// Indent 3
					ListItem subListItem = createMenuListItem(subItem, "firstLevelListItem");
					subMenuList.add(subListItem);

					if (subItem.hasSubMenu()) {
						// Indent 4
						UnOrderedList secondLevelList = new UnOrderedList();
						secondLevelList.setCssClass("secondLevelMenuList");
						subListItem.add(secondLevelList);

						for (MenuItem secondLevelSubItem : subItem.getSubMenu()) {
							// Third-level items get no list item class.
							ListItem extraListItem = createMenuListItem(secondLevelSubItem, null);
							secondLevelList.add(extraListItem);
						}
					}
				}
			}

		}

		// Status icon tray
		Division statusIconTray = new Division();
		menu.add(statusIconTray);
		statusIconTray.setCssClass("StatusIconTray");
		statusIconTray.setId("StatusIconTray");

		// About dialog
		Division aboutDiv = new Division();
		aboutDiv.setId("aboutDialog");

		Division aboutContainer = new Division();
		aboutContainer.setId("aboutContainer");
		aboutDiv.add(aboutContainer);

		aboutDiv.add(new MenuHelper(services).getAboutPageResourceStrings(context));

		// The about dialog is written after the nav element, not inside it.
		sb.append(menu.toHTML(context));
		sb.append(aboutDiv.toHTML(context));
		sb.trimToSize();
		return sb;
	}

	/**
	 * Lays out the frameset menu: the graphic, then each top-level item, and the sub-items of the
	 * open one, by the ApcMenuState the page context holds under "State".
	 */
	private StringBuilder menuItemsToHTML(PageContext context) {
		ApcMenuState state = (ApcMenuState) context.getValue("State");
		String javaAction = null;
		Vector<Object> rewritten = new Vector<>();

		Table wrapper = new Table();
		wrapper.setBorder("0");
		wrapper.setWidth("100%");
		wrapper.setHeight("100%");
		wrapper.setBackgroundColor("#003366");
		wrapper.setCellPadding("0");
		wrapper.setCellSpacing("0");

		Table itemTable = new Table();
		itemTable.setBorder("0");
		itemTable.setWidth("100%");
		itemTable.setCellPadding("0");
		itemTable.setCellSpacing("0");

		TableData wrapperData = new TableData();
		wrapperData.setVerticalAlignment("top");
		wrapperData.add(itemTable);
		wrapper.add(new TableRow(wrapperData));

		if (theMenuGraphic != null) {
			TableData graphicData = new TableData();
			Division div = new Division();
			graphicData.setColumnSpan("4");
			div.setAlignment("center");
			div.add(theMenuGraphic);
			graphicData.add(div);
			itemTable.add(new TableRow(graphicData));
			itemTable.add(new ApcMenuItemSeparator());
		}

		// A current sub-item opens the menu at that sub-item.
		if (state.theThisSubMenuItem != 0) {
			state.theSelectedMenuItem = state.theThisMenuItem;
			state.theSelectedSubMenuItem = state.theThisSubMenuItem;
		}

		for (int i = 0; i < theMenuItems.size(); i++) {
			ApcMenuItem item = theMenuItems.elementAt(i);

			// Sub-item 0 stands for the top-level item; sub-items are numbered from 1.
			state.setThis(i, 0);
			item.setSelected(state.getItemState(i));
			state.action = "";
			item.setAction(state.getQueryString());
			itemTable.add(item);

			if (item.isSelected()) {
				for (int j = 1; j <= item.getSubMenuItemCount(); j++) {
					ApcSubMenuItem subItem = item.getSubMenuItem(j - 1);

					// the selected sub-item's action is read before it is rewritten below
					if (state.theSelectedMenuItem == i && state.theSelectedSubMenuItem == j) {
						subItem.setSelected(true);
						javaAction = subItem.getAction();
					}

					state.setThis(i, j);
					if (subItem.isJavaScript()) {
						state.action = "";
					} else {
						state.action = subItem.getAction();
						rewritten.addElement(subItem);
						rewritten.addElement(subItem.getAction());
						subItem.setAction(state.getQueryString());
					}
					itemTable.add(subItem);
				}
			}
		}

		// load the selected sub-item's page into the content frame
		if (javaAction != null) {
			wrapper.add(new Text("<SCRIPT>parent.frames[1].location.href=\"" + javaAction + "\"</SCRIPT>"));
		}

		StringBuilder sb = new StringBuilder();
		HTMLDebug.htmlComment(sb, "Begin ApcMenu");
		sb.append(wrapper.toHTML(context));
		// give the rewritten sub-items their own actions back for the next render
		for (int k = 0; k < rewritten.size(); k += 2) {
			((ApcSubMenuItem) rewritten.elementAt(k)).setAction((String) rewritten.elementAt(k + 1));
		}
		HTMLDebug.htmlComment(sb, "End ApcMenu");
		sb.trimToSize();
		return sb;
	}

	/**
	 * Setup the menu
	 */
	private void setupMenu(PageContext context) {
	}

	/**
	 * Manages the selection for the menu when it points to a detail page
	 *
	 * @param context for the page
	 * @return String with the servlet path
	 */
	private String getServletPath(PageContext context) {
		// Detail pages are mapped to the menu entry they belong to, keeping the nmcip or setup
		// query so the path matches that entry's path.
		String servletPath = context.getRequest().getServletPath();

		if (servletPath.equals("/upsconfig")) {
			String nmcip = (String) context.getSession().getAttribute("nmcip");

			if (nmcip != null) {
				servletPath = servletPath + "?nmcip=" + nmcip;
			}
		} else if (servletPath.equals("/ConnectedServers")) {
			String setupState = context.getPostQueryValue("setup");

			if (setupState != null) {
				servletPath = servletPath + "?setup=" + setupState;
			}
		} else if (servletPath.equals("/individualvmsettings")) {
			String setupState = context.getPostQueryValue("setup");

			if (setupState != null) {
				servletPath = servletPath + "?setup=" + setupState;
			}
		} else if (servletPath.equals("/advancedsshsettings")) {
			String setupState = context.getPostQueryValue("setup");

			if (setupState != null) {
				servletPath = servletPath + "?setup=" + setupState;
			}
		} else if (servletPath.startsWith("/DisplayEventDetails") || servletPath.startsWith("/cfglogevent")
				|| servletPath.startsWith("/cfgnotifyusers") || servletPath.startsWith("/cfgruncmdfile")
				|| servletPath.startsWith("/cfgshutdown")) {
			// All event action pages, matched by prefix, select the events menu entry.
			servletPath = "/selectevents";
		}

		logger.debug("servletPath=" + servletPath);

		return servletPath;
	}

	/**
	 * Creates a list item for the menu
	 *
	 * @param item the menu item
	 * @param css  the class
	 * @return ListItem
	 */
	private ListItem createMenuListItem(MenuItem item, String css) {
		ListItem listItem = new ListItem();
		listItem.add(createMenuAnchor(item));

		if (css != null) {
			listItem.setCssClass(css);
		}

		return listItem;
	}

	/**
	 * Creates the content for the menu anchor
	 *
	 * @param item the menu item
	 * @return Anchor
	 */
	private Anchor createMenuAnchor(MenuItem item) {
		Anchor anchor = new Anchor();
		// An item without a path links to "#", and its target and id are ignored.
		anchor.setHypertextReference("#");
		anchor.setCssClass("menuAnchor");

		if (item.getPath() != null) {
			anchor.setHypertextReference(item.getPath());

			if (item.isOpenInNewPage()) {
				anchor.setTarget("_blank");
			}

			// An empty id is skipped so no blank id attribute is written.
			if (item.getId() != null && item.getId().isEmpty() == false) {
				anchor.setId(item.getId());
			}
		}

		anchor.add(new Text(item.getName()));
		return anchor;
	}
}
