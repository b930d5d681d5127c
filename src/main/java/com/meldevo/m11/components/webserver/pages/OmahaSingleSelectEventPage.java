package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.I18n;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.Select;
import com.meldevo.m11.components.webserver.html.layout.Break;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.pages.actions.Action;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.omaha.IFlexEventActionDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Displays a single select event page
 */
public class OmahaSingleSelectEventPage implements HTML, I18n 
{
    private static final Logger logger = LogManager.getLogger(OmahaSingleSelectEventPage.class);

    public static final String kEvent = "Event";

    /**
     * Built once per instance, and every call to setup adds to it again, so rendering the same
     * instance twice repeats its sections.
     */
    private ApcPage thePage;
    /**
     * Holds only the objects that turned out to be Action instances, in the same reversed order
     * they were added to the page.
     */
    private Vector<Object> theActionsHTML;
    private Hashtable<?, ?> theEvents;
    private String theSelectedEvent;

    private static final String kHeaderId = "SingleSelectEvent.Header";
    private static final String kSubHeaderId = "SingleSelectEvent.SubHeader";

    private String theHeaderText;
    private String theSubHeaderText;

    /**
     * Creates the page.
     */
    public OmahaSingleSelectEventPage(@NonNull ServiceManager sm)
    {
    	theActionsHTML = new Vector<Object>();
    	theEvents = null;
    	theSelectedEvent = null;
        thePage = new ApcPage(sm);
    }

    /**
     * Sets up the event options and action options for the page
     */
    public void setup(PageContext context)
    {
        // Must run before setupEvents, which reads the header texts it sets.
        changeLanguage(context.getLocale());
        // Get the name of the selected event.
        theSelectedEvent = context.getPostQueryValue(kEvent);
        // Get the event and event action lists from the page context
        Vector events = (Vector) context.get(Omaha.FlexEventList.getObjectId());

        Vector eventActions = (Vector) context.get(Omaha.FlexEventActionList.getObjectId());

        // With no event list, nothing is added to the page, not even the selection form.
        if (events != null)
        {
            setupEvents(events, context);
            if (eventActions != null)
            {
                Object obj = null;

                Enumeration eventEnum = events.elements();
                IFlexEventDescriptor event = null;
                while (eventEnum.hasMoreElements())
                {
                    event = (IFlexEventDescriptor) eventEnum.nextElement();
                    // The selected name comes from the posted form; when nothing was posted it is
                    // null and no event matches, so only the selection form is shown.
                    if (event.getHTMLId().equals(theSelectedEvent))
                        setupActions(event, eventActions, context);
                }
            } //if (eventActions != null)
            else
            {
                logger.info("The event group enumeration is null.");
                logger.info("The event grouping list is invalid: cannot create display list");
            }
        }// if (events != null)
        else
        {
            logger.info("The event enumeration is null");
            logger.info("The event list is invalid: cannot create display list");
        }
    }
    
    @Override
    public StringBuilder toHTML(PageContext context)
    {
        setup(context);
        StringBuilder html = new StringBuilder();
        HTMLDebug.htmlComment(html, "Begin OmahaSingleSelectPage");
        html.append(thePage.toHTML(context));
        HTMLDebug.htmlComment(html, "End OmahaSingleSelectPage");
        html.trimToSize();
        return html;

    }

    /**
     * Used to get the selected event
     */
    public IFlexEventDescriptor getSelectedEvent()
    {
        IFlexEventDescriptor event = null;
        if (theEvents != null && theSelectedEvent != null)
        {
            // Returns null unless setupEvents has filled theEvents.
            event = (IFlexEventDescriptor) theEvents.get(theSelectedEvent);
        }
        return event;
    }

    /**
     * Sets up the page based on the actions.
     */
    public void setupActions(IFlexEventDescriptor selectedEvent, Vector<IFlexEventActionDescriptor> eventActions, PageContext context)
    {
        Object obj = null;

        // Make a table of strings to get formatted text that takes up an entire line.
        try
        {
            IFormatter f = selectedEvent.getNameFormatter();
            // The formatted name is thrown away; only the description is shown.
            f.format(selectedEvent, context.getLocale());
            String htmlStr = selectedEvent.getDescriptionFormatter().format(selectedEvent, context.getLocale());
            Table table = new Table();
            table.add(new TableRow(new TableData(new Text(htmlStr))));
            thePage.add(table);
            thePage.add(new Break());
        }
        catch (FormatterException e)
        {
            logger.info(e);
        }
        catch (UnsupportedLocaleException e)
        {
            logger.info(e);
        }

        // Add the action elements to the page in reverse order.
        IFlexEventActionDescriptor event = null;
        // Walks from the last element to the first, so the last action in the list appears at the
        // top of the page.
        for (int i=eventActions.size()-1; i >= 0; i--)
        {
            event = eventActions.elementAt(i);

			try
            {
				//Add a line of text that labels the action.
				ApcSectionHeader actionHeader = new ApcSectionHeader(event.getNameFormatter().format(event, context.getLocale()));
				thePage.add(actionHeader);

				if (selectedEvent.isFlexEventActionAllowed(event.getObjectId()))
				{
					String className = event.getActionClassname();

					// Map old action class names to their current package.
					if(className.equals("com.meldevo.m11.components.http.html.apc.omaha.event.ShutdownAction"))
					{
						className = "com.meldevo.m11.components.http.omaha.action.ShutdownAction";
					}
					else if(className.equals("com.meldevo.m11.components.http.html.apc.omaha.event.NotifyUsersAction"))
					{
						className = "com.meldevo.m11.components.http.omaha.action.NotifyUsersAction";
					}
					else if(className.equals("com.meldevo.m11.components.http.html.apc.omaha.event.LogEventAction"))
					{
						className = "com.meldevo.m11.components.http.omaha.action.LogEventAction";
					}
					else if(className.equals("com.meldevo.m11.components.http.html.apc.omaha.event.RunCommandFileAction"))
					{
						className = "com.meldevo.m11.components.http.omaha.action.RunCommandFileAction";
					}


					Class<?> cls = Class.forName(className);
					// Needs a public no-argument constructor; a class that is not an Action is
					// created and then ignored.
					obj = cls.getDeclaredConstructor().newInstance();
					if (obj instanceof Action)
					{
                        Action eventAction = (Action) obj;
	                    eventAction.setEvent(selectedEvent);
						// The event must be set before refresh, so the action can read it.
						eventAction.refresh(context);

						// Add these onto the page and the list of action objects in the page.
						thePage.add(eventAction);
						theActionsHTML.addElement(obj);
					}
				}
				else
				{
					Text txt = new Text("This action is not supported by this event.");
					thePage.add(txt);
				}
			}
			catch (Exception e)
            {
 			    logger.error("Error creating the action class", e);
            }
        }
    }

    /**
     * Returns a vector of the actions on the page.
     * The actions are Action objects
     */
    public Vector<Object> getActions()
    {
        // A shallow copy: callers may change the list without changing this page, but they share
        // the Action objects.
        return (Vector<Object>)theActionsHTML.clone();
    }

    public void refreshActions(PageContext context)
    {
        Action tmpAction = null;
        for (int i=0; i < theActionsHTML.size(); i++)
        {
            // Safe to cast because setupActions adds only Action objects to this list.
            tmpAction = (Action) theActionsHTML.elementAt(i);
            tmpAction.refresh(context);
        }
    }

	/**
	 * Adds the event selection form for the given events to the page
	 */
	public void setupEvents(Vector<IFlexEventDescriptor> events, PageContext context)
	{
        Select select = new Select(kEvent);
        String eventName;
        Hashtable<String, IFlexEventDescriptor> eventTable = new Hashtable<String, IFlexEventDescriptor>();

        // Add the divider line
        thePage.addSection(theHeaderText, theSubHeaderText);

        Enumeration eventEnum = events.elements();
        // Loop and add the options.
        IFlexEventDescriptor event;
        while (eventEnum.hasMoreElements())
        {
            event = (IFlexEventDescriptor) eventEnum.nextElement();

            eventTable.put(event.getHTMLId(), event);
            IFormatter f = event.getNameFormatter();
            // Use this to catch Type issues
            try
            {
                eventName = f.format(event, context.getLocale());
            }
            catch(Exception e)
            {
                // A formatter failure shows a placeholder name instead of failing the whole page.
                eventName = "Bad_Event_Name_Formater"; //TODO: Localize and add to the pages.properties
            }

            // Add the options to the select list.
            Option option = new Option();
            // The HTML id is both the posted value and the key compared against theSelectedEvent
            // in setup.
            option.setValue(event.getHTMLId());
            option.setDisplayText(eventName);

            // Restore the user's selection.
            String selectedEvent = context.getPostQueryValue(kEvent);
            if(event.getHTMLId().equals(selectedEvent))
                option.setSelected(true);
            select.add(option);
        }

        theEvents = eventTable;
        ApcForm form = new ApcForm(kEvent, OmahaServletPaths.kSingleSelectEvent);
        Button button = new Button();
        button.setType("Submit");
        button.setValue("Configure"); //TODO: Localize and add to the pages.properties

        // Add these controls to the to the page
        form.add(select);
        form.add(new NonBlankSpace());
        form.add(button);

        thePage.add(form);
	}

    @Override
    public void changeLanguage(Locale locale)
    {
        // The bundle is fetched but unused, so the header texts are the same for every locale.
        Utils.getWebServerResourceBundle(locale);
        theHeaderText = "Event Configuration";
        theSubHeaderText = "Select an event then click Configure";
    }

}
