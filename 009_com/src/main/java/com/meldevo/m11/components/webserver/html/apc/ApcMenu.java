package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.autoupdate.AutoUpdateComponent;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Nav;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.model.MenuItem;
import com.meldevo.m11.components.webserver.util.MenuHelper;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApcMenu implements HTML {
	private static final Logger logger = LogManager.getLogger(ApcMenu.class);

	private ServiceManager services;
	private List<MenuItem> menuList = new ArrayList<>();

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
	 * Formats the HTML code
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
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
