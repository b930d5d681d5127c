package com.meldevo.m11.components.webserver.pages.tables;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.Select;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders one row per IP address, each holding either a select of that address's outlet groups or
 * a "no outlet" label.
 */
public class IpOutletTable implements HTML
{
	private static final Logger logger = LogManager.getLogger(IpOutletTable.class);

	/**
	 * The prefix used for all select boxes of this type
	 */
	public static final String SELECT_NAME_PREFIX = "GroupFor";

	/**
	 *  The format used to display an outlet group
	 */
	public static final String OUTLET_FORMAT_KEY = "{0} - {1} : {2}";

	/**
	 * Resource keys for the state names that formatOutletState returns.
	 */
	public static final String OUTLET_STATE_ON_KEY = "OutletState.On";

	public static final String OUTLET_STATE_OFF_KEY = "OutletState.Off";

	public static final String OUTLET_STATE_FIXED_KEY = "OutletState.Fixed";

	public static final String OUTLET_STATE_UNKNOWN_KEY = "OutletState.Unknown";

	public static final String OUTLET_STATE_PENDING_OFF_KEY = "OutletState.PendingOff";

	/**
	 *  The resource Name in the Resource Bundle for the label of the IP
	 */
	public static final String IP_SECTION_LABEL_KEY = "Configure.IPAddress";

	/**
	 *  The resource Name in the Resource Bundle for all Outlet label
	 */
	public static final String OUTLET_SECTION_LABEL_KEY = "Configure.OutletGroupLabel";

	/**
	 *  The resource Name in the Resource Bundle when there is no Outlet found
	 */
	public static final String NO_OUTLET_KEY = "Configure.NoOutlet";

	/**
	 * Looked up once at construction, so all text is in the locale given to the constructor.
	 */
	private ResourceBundleWrapper bundle = null;

	/**
	 * Constructs a new outled group table with the supplied locale
	 */
	public IpOutletTable(Locale l)
	{
		super();
		bundle = Utils.getWebServerResourceBundle(l);
	}

	/**
	 * Creates a Select object to represent the given OutletGroups
	 *
	 * @param groups The OutletGroups for the select
	 * @param selectName The internal name of the select
	 * @return The formatted Select
	 */
	private Select createSelect(ArrayList<OutletGroup> groups,
	                            String selectName)
	{
		// Each option's value is the group number and its label is "number - name : state", for
		// example "2 - Servers : On".
		Select sel = new Select(selectName);
		Iterator<OutletGroup> iter = groups.iterator();
		while (iter.hasNext())
		{
			OutletGroup group = iter.next();
			String value = String.valueOf(group.getGroupNumber());
			String label = formatOutletGroup(group);
			Option option = new Option(value, label);
			// The selection is carried over from each group, so the form shows the groups already
			// chosen.
			option.setSelected(group.isSelected());
			sel.add(option);
		}
		return sel;
	}

	/**
	 * Returns the table contents as HTML
	 *
	 * @param context The current page context
	 */
	@Override
	public StringBuilder toHTML(PageContext context)
	{
		// The page context is expected to hold a map from IP label to that address's outlet
		// groups; a null map yields an empty section.
		@SuppressWarnings("unchecked")
		Map<String, ArrayList<OutletGroup>> ogMap = (Map<String, ArrayList<OutletGroup>>) context.getValue("OutletGroupList");
		ApcSection section = new ApcSection();
		if (ogMap != null)
		{
			// The column headers are added only when there is more than one IP address.
			if (ogMap.size() > 1)
			{
				section.add(new ApcSectionLabel(Utils.getResourceString(bundle, IP_SECTION_LABEL_KEY)),
				            new ApcSectionLabel(Utils.getResourceString(bundle, OUTLET_SECTION_LABEL_KEY)));
			}

			for (Iterator<Map.Entry<String, ArrayList<OutletGroup>>> iterator = ogMap.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry<String, ArrayList<OutletGroup>> entry = iterator.next();
				String ipLabel = entry.getKey();
				ArrayList<OutletGroup> groups = entry.getValue();
				ApcSectionLabel ipSectLabel = new ApcSectionLabel(ipLabel);
				// A null or empty group list shows the "no outlet" text instead of an empty
				// select.
				if (groups == null || groups.isEmpty())
				{
					section.add(ipSectLabel, new ApcSectionLabel(Utils.getResourceString(bundle, NO_OUTLET_KEY)));
				}
				else
				{
					section.add(ipSectLabel, createSelect(groups, SELECT_NAME_PREFIX + ipLabel));
				}
			}
		}

		return section.toHTML(context);
	}

	/**
	 * Formats the outlet state as a string for the specified locale.
	 *
	 * @param status The outlet status to format
	 * @return The formatted outlet status
	 */
	public String formatOutletState(int status)
	{
		String outletState;
		// Looked up up front because both state 4 and any unlisted value map to it.
		String unknownState = Utils.getResourceString(bundle, OUTLET_STATE_UNKNOWN_KEY);

		// 0 off, 1 on, 2 fixed, 3 pending off, 4 unknown
		switch (status)
		{
			case 0:
				outletState = Utils.getResourceString(bundle, OUTLET_STATE_OFF_KEY);
				break;

			case 1:
				outletState = Utils.getResourceString(bundle, OUTLET_STATE_ON_KEY);
				break;

			case 2:
				outletState = Utils.getResourceString(bundle, OUTLET_STATE_FIXED_KEY);
				break;

			case 3:
				outletState = Utils.getResourceString(bundle, OUTLET_STATE_PENDING_OFF_KEY);
				break;

			case 4:
				outletState = unknownState;
				break;

			// Any status outside 0 to 4, including negative values, is shown as unknown.
			default:
				outletState = unknownState;
				break;
		}

		return outletState;
	}

	/**
	 * Formats the outlet group
	 *
	 * @param group The outlet group to format
	 *
	 * @return The formatted outlet group
	 */
	private String formatOutletGroup(OutletGroup group)
	{
		String outletInfo;
		// Arguments fill the pattern in order: group number, group name, then the localized state.
		outletInfo = MessageFormat.format(IpOutletTable.OUTLET_FORMAT_KEY, new Object[] {group.getGroupNumber(),
		                                  group.getName(),
		                                  formatOutletState(group.getState())});

		return outletInfo;
	}
}
