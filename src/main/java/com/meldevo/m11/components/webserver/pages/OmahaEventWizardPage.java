/*
 * Builds the event configuration page as a table with one row per flex event and one column per
 * action (log, optional user notification, command file, shutdown or UPS turn-off). toHTML loads
 * the locale strings, reads the event list and four action lists from the PageContext, turns the
 * vector-shaped lists into tables keyed by OID string through toHashtable, and asks
 * getConfiguredSymbol for each cell's marker. Each cell is a clickable anchor carrying the event
 * OID and action title when the action is allowed, or a disabled image when it is not. Whether
 * notification is offered is fixed per instance in the constructor and shapes both the header and
 * every row.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeRemainingDescriptor;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableHeader;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  This class creates the html data for the Event Config
 *  page of the NMC
 */
public class OmahaEventWizardPage implements com.meldevo.m11.components.webserver.html.HTML
{
	private static final Logger logger = LogManager.getLogger(OmahaEventWizardPage.class);

	

	// Language Properties
	private static final String kHeaderId    = "Event.Header";
	private static final String kSubHeaderId = "Event.SubHeader";
	private static final String kEventHeaderId = "Event.EventHeader";
	private static final String kLogHeaderId   = "Event.LogHeader";
	private static final String kNotifyHeaderId   = "Event.NotifyHeader";
	private static final String kShutdownHeaderId = "Event.ShutdownHeader";
	private static final String kTurnOffUpsHeaderId = "Event.TurnOffUpsHeader";
	private static final String kCommandFileHeaderId = "Event.CommandFileHeader";
	private static final String kNoCanDoId = "Event.NoCanDo";
	private static final String kEventErrorId = "Event.EventError";
	private static final String kEventCount   = "EventLog.EventCount";


	// Button Ids
	private static final String kApplyId     = "PCNS.ApplyButton";
	private static final String kCancelId    = "PCNS.CancelButton";
	private static final String kHelpId      = "PCNS.HelpButton";

	/**
	 * OIDs of four events whose rows are still built in toHTML but never added to the table.
	 */
	private static final ObjectId kSinglePowerFailedOid = MultipleEvent.SinglePowerFailed.getObjectId();
	private static final ObjectId kSinglePowerRestoredOid = MultipleEvent.SinglePowerRestored.getObjectId();
	private static final ObjectId kSingleOutletOffOid = MultipleEvent.SingleOutletOff.getObjectId();
	private static final ObjectId kSingleOutletRestoredOid = MultipleEvent.SingleOutletRestored.getObjectId();

	// Attributes and tags
	private static final String OID_ATTRIBUTE = "data-oid";
	/**
	 * Pair of attributes written on each enabled action anchor: the event OID string and the
	 * action title such as "Log" or "Shutdown".
	 */
	private static final String ACTION_ATTRIBUTE = "data-action";

	// Fields
	private String theHeaderText;
	private String theSubHeaderText;
	private String theEventHeaderText;
	private String theLogHeaderText;
	private String theNotifyHeaderText;
	private String theShutdownHeaderText;
	private String theTurnOffUpsHeaderText;
	private String theCommandFileHeaderText;
	private String theNoCanDoText;
	private String theEventErrorText;
	private String theEventCountText;

	private String theApplyText;
	private String theCancelText;
	private String theHelpText;
	
	/**
	 * Set from Utils.isBroadcastSupported() in the constructor; when false the notify column is
	 * left out of the header and every row, and getConfiguredSymbol renders a disabled image for
	 * the notification action.
	 */
	private boolean theNotificationEnabled = true;

	/**
	 * Handed to ApcPage and to the problem-report page built when the event list cannot be read.
	 */
	private ServiceManager services;

    /**
     * constructor
     */
    public OmahaEventWizardPage(@NonNull ServiceManager sm)
    {
		services = sm;

		// Notifications are only offered when broadcast is supported
		theNotificationEnabled = Utils.isBroadcastSupported();

		logger.debug("Notification Enabled: " + theNotificationEnabled);
    } // end construtor


	/**
	 *  Sets up the string references for
	 *  the requested locale
	 */
	public void setupLanguage(Locale locale)
	{
		/* Get the Language strings */
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);

		// Every display string is reloaded here; createResources and the table build in toHTML
		// read these fields, so this must run before them, and the fields hold the most recent
		// request's locale.
		theHeaderText    = Utils.getResourceString(rb, kHeaderId);
		theEventHeaderText    = Utils.getResourceString(rb, kEventHeaderId);
		theSubHeaderText = Utils.getResourceString(rb, kSubHeaderId);
		theLogHeaderText = Utils.getResourceString(rb, kLogHeaderId);
		theNotifyHeaderText = Utils.getResourceString(rb, kNotifyHeaderId);
		theShutdownHeaderText = Utils.getResourceString(rb, kShutdownHeaderId);
		theTurnOffUpsHeaderText = Utils.getResourceString(rb, kTurnOffUpsHeaderId);
		theCommandFileHeaderText = Utils.getResourceString(rb, kCommandFileHeaderId);
		theNoCanDoText = Utils.getResourceString(rb, kNoCanDoId);
		theEventErrorText = Utils.getResourceString(rb, kEventErrorId);
		// The count text is passed through Utils.formatDatatablesCount before it is stored, rather
		// than used as read from the bundle.
		theEventCountText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kEventCount));

		theApplyText      = Utils.getResourceString(rb, kApplyId);
		theCancelText     = Utils.getResourceString(rb, kCancelId);
		theHelpText       = Utils.getResourceString(rb, kHelpId);

	} // end setupLanguage(Locale locale)


	/**
	 * Resources created for JavaScript use
	 * @return something to put in the page
	 */
	private Division createResources()
	{
		// Hidden holder whose spans, with ids resApply, resCancel and resHelp, carry the localized
		// button labels; the "hidden" class keeps them out of the visible layout.
		Division div = new Division();
		div.setId("resources");
		div.setCssClass("hidden");

		Span item = new Span(theApplyText);
		item.setId("resApply");
		div.add(item);

		item = new Span(theCancelText);
		item.setId("resCancel");
		div.add(item);

		item = new Span(theHelpText);
		item.setId("resHelp");
		div.add(item);

		return div;
	}


    /**
     * Emit the current state as HTML using a given context
	 *
     * @param context page context IN
     * @return HTML
     */
    @Override
    public StringBuilder toHTML( PageContext context )
    {
    	logger.debug("toHTML");

		Table table = null;
		// The Header table
		ApcPage page = new ApcPage(services);

		// Add our required javascript and style documents.
		page.addStyleSheet("styles/datatables.min.css");
		page.addStyleSheet("styles/form.css");
		page.addStyleSheet("styles/eventcfg.css");
		page.addScript("scripts/jquery.validate.min.js");
		page.addScript("scripts/datatables.min.js");
		page.addScript("scripts/eventcfg.js");
		page.addScript("scripts/logevent.js");
		page.addScript("scripts/runcmdfile.js");
		page.addScript("scripts/notifyuser.js");
		page.addScript("scripts/cfgshutdown.js");

		try
		{
			// Loaded first because every header and label below is built from the fields it fills.
			setupLanguage(context.getLocale());

			Division hdr = new Division();

			// The main table
			logger.debug("set up table");

			ApcSectionHeader sch = new ApcSectionHeader(theHeaderText, theSubHeaderText);
			sch.setHelpId(ApcHelp.CONFIGURING_EVENTS_TO_TAKE_ACTIONS);
			hdr.add(sch);

			page.add(hdr);

			table = new Table(true);
			table.setId("ConfigureEvents");

			Division tableDiv = new Division();
			tableDiv.setId("ConfigEventTable");

			TableRow r = new TableRow();
			TableHeader th = new TableHeader(new ApcSectionLabel(theEventHeaderText));
			th.setCssClass("ConfigureEvents_Table");

			TableHeader logTh = new TableHeader( new ApcSectionLabel(theLogHeaderText) );
			logTh.setCssClass("ConfigureEvents_Table");

			TableHeader notifyTh = new TableHeader( new ApcSectionLabel(theNotifyHeaderText) );
			notifyTh.setCssClass("ConfigureEvents_Table");

			TableHeader commandTh = new TableHeader( new ApcSectionLabel(theCommandFileHeaderText) );
			commandTh.setCssClass("ConfigureEvents_Table");

			TableHeader shutdownTh;
			// Secondary-group installs label the last column as shutdown; any other install labels
			// it as turning off the UPS.
			if (M11Servlet.isSecondaryGroup())
				shutdownTh = new TableHeader( new ApcSectionLabel(theShutdownHeaderText) );
			else
				shutdownTh = new TableHeader( new ApcSectionLabel(theTurnOffUpsHeaderText) );
			shutdownTh.setCssClass("ConfigureEvents_Table");

			// Header cells go in the order name, log, notify (only when enabled), command file,
			// shutdown; the data rows further down must be added in this same order.
			r.add(th);
			r.add(logTh);
			if (theNotificationEnabled)
				r.add(notifyTh);
			r.add(commandTh);
			r.add(shutdownTh);

			table.addHeaderRow(r);

			// Add the table to the page
			logger.debug("Add the table to the page");
			tableDiv.add(table);
			page.add(tableDiv);

			logger.debug("Get Lists");
			// The lists stay null unless fetched; a failure part-way through the inner try leaves
			// the remaining lists null, and the null check further down then suppresses every row.
			Hashtable<String, Object> commandList = null;
			Hashtable<String, Object> eventLogList = null;
			Hashtable<String, Object> shutdownList = null;
			Hashtable<String, Object> recipientList = null;
			try
			{
				// The command list is taken from the context as a ready table, while the log and
				// shutdown lists are Vectors of VariableBinding converted by toHashtable.
				commandList = (Hashtable<String, Object>)context.get(CommandExecution.ListOfCommandObjects.getObjectId());
				eventLogList = toHashtable((Vector<VariableBinding>)context.get(EventLoggingGroup.ListOfEventsToLog.getObjectId()));

				shutdownList = toHashtable((Vector<VariableBinding>)context.get(ShutdownGroup.ShutdownTriggers.getObjectId()));
				if (theNotificationEnabled)
					recipientList = (Hashtable<String, Object>)context.get(ListOfNotificationRecipients.kOid);
			}
			catch (Exception e)
			{
				logger.error("unable to get required value", e);
			}
			// An empty table stands in for recipients when notification is disabled or the fetch
			// failed, so it never blocks the check that all four lists exist.
			if (recipientList == null)
			{
				recipientList = new Hashtable<String, Object>();
			}

			// Without the event list nothing can be shown, so a problem-report page is returned
			// instead and the page with its scripts built above is dropped.
			Vector flexEventList = (Vector)context.get(Omaha.FlexEventList.getObjectId());
			if (flexEventList == null)
			{
				// Event list couldn't be read
				logger.error("no events found in flex event list");
				return OmahaStdPages.getProblemReport(context, theEventErrorText, services).toHTML(context);
			}

			logger.debug("None of these should be null.  notify=" + recipientList + " cmdfile=" + commandList + " log=" + eventLogList + " shutdown=" + shutdownList);
			// Only when all four lists are present are rows added; otherwise the table keeps just
			// its header row.
			if ( (recipientList != null) && (commandList != null) && (eventLogList != null) && (shutdownList != null))
			{
				// Counter for placeholder names; it only advances when formatting fails.
				int k = 1;
				Iterator<IFlexEventDescriptor> i = flexEventList.iterator();
				while( i.hasNext() )
				{
					TableRow row = new TableRow();
					row.setCssClass("ConfigureEvents_Table");

					IFlexEventDescriptor descriptor = i.next();
					
					String risoId = descriptor.getHTMLId();
					
					String name = null;
					String toolTip = null;

					// If either formatter throws, the name becomes a numbered placeholder,
					// "Invalid-name #1" for the first failure and "#2" for the next; because the
					// name is formatted before the tooltip, a failing tooltip formatter also
					// replaces a good name and leaves the tooltip null.
					try
					{
						name = descriptor.getNameFormatter().format(descriptor, context.getLocale());
						toolTip = descriptor.getDescriptionFormatter().format(descriptor, context.getLocale());
					}
					catch (Exception e)
					{
						name = "Invalid-name #" + k++;
					}

					// A formatter returning null skips the event's row entirely.
					if (name != null )
					{
						TableData span = new TableData();
						span.setCssClass("ConfigureEvents_NameCell");

						// The cell variable numbers do not follow column order: c1 is log, c2
						// command file, c3 notify and c4 shutdown.
						TableData c1 = new TableData();
						c1.setCssClass("ConfigureEvents_ActionCell");
						TableData c2 = new TableData();
						c2.setCssClass("ConfigureEvents_ActionCell");
						TableData c3 = new TableData();
						c3.setCssClass("ConfigureEvents_ActionCell");
						TableData c4 = new TableData();
						c4.setCssClass("ConfigureEvents_ActionCell");

						Image img = new Image();
						img.setSource("/images/Info32.png");
						img.setCssClass("cfgEventIcon");
						// The event description becomes the info icon's title attribute, so it
						// shows as a hover tooltip.
						if (toolTip != null)
						{
							img.setTitle(toolTip);
						}

						Span title = new Span(name);

						span.add(img);
						span.add(title);

						// Configure the log column.
						c1.add( getConfiguredSymbol(descriptor, eventLogList, "Log", FlexActions.Log.getObjectId()) );

						// Configure the notify cell.
						if (theNotificationEnabled)
							c3.add( getConfiguredSymbol(descriptor, recipientList, "NotifyUsers", FlexActions.SendNotification.getObjectId()) );

						// Configure the shutdown cell.
						c4.add( getConfiguredSymbol(descriptor, shutdownList, "Shutdown", FlexActions.Shutdown.getObjectId()) );

						// Configure the commandFile cell.
						c2.add( getConfiguredSymbol(descriptor, commandList, "RunCommandFile", FlexActions.ExecuteCommandFile.getObjectId()) );

						// Adding in order of Columns for table layout
						row.add(span);
						// Added in the header's column order, with the notify cell included under
						// the same flag as its header.
						row.add(c1);
						if ( theNotificationEnabled )
							row.add(c3);
						row.add(c2);
						row.add(c4);

						row.setId(descriptor.getHTMLId());

						// The four single power and outlet events are formatted and built like any
						// other but left out, so they never appear as configurable rows.
						if	(!(descriptor.getObjectId().equals(kSinglePowerFailedOid)) && // filter non-configurable events
							 !(descriptor.getObjectId().equals(kSinglePowerRestoredOid)) &&
							 !(descriptor.getObjectId().equals(kSingleOutletOffOid)) &&
							 !(descriptor.getObjectId().equals(kSingleOutletRestoredOid)))
						{
							table.addRow(row);
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			// Any failure while building the table is logged and the page is still returned with
			// whatever rows were added before it.
			logger.error("We have barfed on something", e);
		} // end try-catch

		// Add the event count information.
		Division eventCountDiv = new Division();
		// Hidden element holding the localized event-count text.
		eventCountDiv.setId("resEventCount");
		eventCountDiv.add(new Text(theEventCountText));
		eventCountDiv.setCssClass("hidden");
		page.add(eventCountDiv);

		// The placeholder box for confirming any change of state to the various events
		Division div = new Division();
		// Empty placeholder for the confirmation dialog used when an event's action state is
		// changed; evtCfgData is its inner content holder.
		div.setId("eventDialog");
		Division dataDiv = new Division();
		dataDiv.setId("evtCfgData");
		div.add(dataDiv);
		page.add(div);

		// Create the items for the JS resources
		page.add(createResources());

		return page.toHTML(context);

    } // end toHTML(PageContext context)

	/**
	 * method to convert a Vector into a Hashtable
	 *
	 */
	protected Hashtable<String, Object> toHashtable(Vector<VariableBinding> theVector)
	{
		// Always returns a non-null table, empty when the vector is null.
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

		if (theVector != null)
		{
			int size = theVector.size();

			for (int x = 0; x < size; ++x)
			{
				VariableBinding bindingThatWeNeed = theVector.elementAt(x);

				// Keys are the binding OID in string form, matching how getConfiguredSymbol looks
				// up descriptor OIDs; if two bindings share an OID, the later one replaces the
				// earlier.
				hashtable.put(bindingThatWeNeed.getObjectId().toString(), bindingThatWeNeed.getValue());
			}
		}

		return hashtable;
	}

	/**
	 * Builds the marker for one event and action cell. Presence of the event's OID key in the
	 * action's table means the action is configured; the stored value itself is not inspected. For
	 * an event with HTML id "X" and title "Log", an allowed action yields an anchor with id
	 * "X.Log" showing a check or empty mark, and a disallowed one yields a bare image with id
	 * "X.Log.Disabled".
	 */
	protected HTML getConfiguredSymbol(final IFlexEventDescriptor descriptor, Hashtable<String, Object> ht, String title,
							 ObjectId actionOid)
	{
		Object flag = null;
		Anchor symbol = new Anchor();
		Image img = new Image();

		img.setBorder("0");
		symbol.add(img);
		HTMLTagWithClassStyle retVal;

		if (descriptor.isFlexEventActionAllowed(actionOid))
		{
			// only when this action is allowed for the event
			flag = ht.get(descriptor.getObjectId().toString());

			// Special process for run time remaining command file - requires further processing
			if (descriptor instanceof RunTimeRemainingDescriptor)
			{
				// For the run-time-remaining event, the command-file state is recorded under a
				// separate verifier OID rather than the descriptor's own, so the lookup key is
				// replaced for that action only.
				if (actionOid.equals(FlexActions.ExecuteCommandFile.getObjectId()))
					flag = ht.get(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId().toString());
			}

			if (flag != null)
				img.setSource("images/checkmark.gif");
			else
				img.setSource("images/emptymark.gif");

			symbol.setAttribute(OID_ATTRIBUTE, descriptor.getObjectId().toString());
			symbol.setAttribute(ACTION_ATTRIBUTE, title);
			// The "#" link keeps the click on the page so the page scripts can act on the data
			// attributes.
			symbol.setHypertextReference("#");
			symbol.setCssClass("evtbutton");
			symbol.setId(descriptor.getHTMLId() + "." + title);
			retVal = symbol;
		}
		else
		{
			img.setSource("images/nocando.gif");
			img.setId(descriptor.getHTMLId() + "." + title + ".Disabled");
			retVal = img;
		}

		// Applied after both branches, so with notification disabled the notification action is
		// always a plain disabled image, even when the descriptor allows it.
		if (!theNotificationEnabled && (actionOid.equals(FlexActions.SendNotification.getObjectId())))
		{
			img.setSource("images/nocando.gif");
			retVal = img;
		}

		return retVal;
	}
}
