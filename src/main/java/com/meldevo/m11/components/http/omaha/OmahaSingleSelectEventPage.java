package com.meldevo.m11.components.http.omaha;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.I18n;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.http.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.Select;
import com.meldevo.m11.components.webserver.html.layout.Break;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.pages.actions.Action;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.omaha.FlexEventActionList;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventActionDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
* OmahaSingleSelectEventPage creates a page for selecting a single event and
* configuring its actions.
*/
public class OmahaSingleSelectEventPage implements HTML, I18n{

	/**
	 * Used as the form name, the select name, and the post parameter that carries the chosen
	 * event's HTML id.
	 */
	public static final String kEvent = "Event";

  /**
   * A reference to the page.
   */
  private ApcPage thePage = new ApcPage(  );

	/**
	 * Vector of class names for generating the action html.
	 */
	private Vector theActions = null;

	/**
   * Vector of actions in an html display form.
   */
  private Vector theActionsHTML = new Vector();

	/**
   * Table of event objects by htmlid.
   */
  private Hashtable theEvents = null;

	/**
   * The html id of the selected event.
   */
  private String theSelectedEvent = null;

	/**
   * The locale sensitive labels.
   */
  private static final String kHeaderId = "SingleSelectEvent.Header";
  private static final String kSubHeaderId = "SingleSelectEvent.SubHeader";

	private static final String kResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";

  private String theHeaderText;
  private String theSubHeaderText;


	// *****************************************************************************
	/**
	 * Constructor. 
	 */
	// *****************************************************************************
	public OmahaSingleSelectEventPage (){
	}


	// *****************************************************************************
	/**
	 * Setup the events by getting the event objects and the actions classes
	 * and creating the display fields for each of the actions.
	 */
	// *****************************************************************************
	public void setup(PageContext aContext) {
		// Labels must be loaded before setupEvents, which places them in the section header.
		changeLanguage(aContext.getLocale());

    // Retrieve the selected event oid from the post value because
    // we are dealing with a single select.
    theSelectedEvent = aContext.getPostQueryValue(
                                               OmahaSingleSelectEventPage.kEvent);

    // Kept in the field, so getSelectedEvent can look up the posted event.
    theEvents = (Hashtable)aContext.get(FlexEventList.kOid);
    Vector theEventActionClasses = (Vector)aContext.get(FlexEventActionList.kOid);
    // The event select box is built even when the action list is missing. Action sections appear
    // only when both lists are present.
    if(theEvents!=null){
      this.setupEvents(theEvents, aContext);
      if(theEventActionClasses!=null){

          // After the events are set up, get the event associated with the 
          // currently selected event and create the action list.
          Enumeration theEnumeration = theEvents.elements();
          IFlexEventDescriptor aEvent = null;
          while (theEnumeration.hasMoreElements()) {
              aEvent = (IFlexEventDescriptor)(theEnumeration.nextElement());
              // Every event whose HTML id matches gets its own action sections. With no match, or
              // no posted event, only the select form is shown.
              if ( aEvent.getHTMLId().equals( theSelectedEvent ))
              {
                  this.setupActions(aEvent, theEventActionClasses, aContext);
              }
          }

      }
      else{
        // Log an error that the action list is invalid
        DEBUG.Trace( "The event group enumeration is null." );
        DEBUG.Log(this.getClass().getName(), "The event grouping list is invalid: cannot create display list");
      }
    }
    else{
		// Log an error that there aren't any events available.
		DEBUG.Trace( "The event enumeration is null" );
		DEBUG.Log(this.getClass().getName(), "The event list is invalid: cannot create display list"); 
    }
	}

	// *****************************************************************************
	/**
	 * Create the required components for the page then
	 * add them to it. Convert the components to html for output.
	 *
	 * @param aContext the context for the current session.
	 * 
	 * @return a buffer containing the html components.
	 */
	// *****************************************************************************
	public StringBuilder toHTML(PageContext aContext) {
    this.setup(aContext);

		StringBuilder theBuffer = new StringBuilder();

    HTMLDebug.htmlComment( theBuffer, "Begin OmahaSingleSelectPage" );
		theBuffer.append(thePage.toHTML(aContext));
    HTMLDebug.htmlComment( theBuffer, "End OmahaSingleSelectPage" );

		return theBuffer;
	}

	// *****************************************************************************
	/**
	 * getSelectedEvent returns the event that is selected on the page.
	 */
	// *****************************************************************************
	public IFlexEventDescriptor getSelectedEvent(){
		IFlexEventDescriptor theEvent = null;

		if (theEvents!=null && theSelectedEvent!=null){
			 theEvent = (IFlexEventDescriptor)theEvents.get(theSelectedEvent);
		}

		return theEvent;
	}

	// *****************************************************************************
	/**
	 * setupActions instantiates the actions to be shown for the selected event.  
	 * Then the components are initialized with the live data 
	 * and added to the page.
	 *
	 * @param aSelectedEvent the selected event
	 * @param aActions the vector of actions
	 * @param aContext the running context of the current session
	 */
	// *****************************************************************************
	public void setupActions(IFlexEventDescriptor aSelectedEvent,
                           Vector aActions,
                           PageContext aContext) {

    // The first thing that is needed is to show the description of the 
    // selected event
    try{
      // Any formatter failure in this block silently drops the description table. The name
      // computed here is not displayed.
      IFormatter theCustomFormatter = aSelectedEvent.getNameFormatter();
      String theName = theCustomFormatter.format(aSelectedEvent,
                                                 aContext.getLocale());

      // Format the description of the selected event
      theCustomFormatter = aSelectedEvent.getDescriptionFormatter();
      String theDescription = theCustomFormatter.format(
                                                  aSelectedEvent,
                                                  aContext.getLocale());
      // Create the table that will contain the event description row
      Table theTable = new Table();

      // Create the description data cell and then add it as a row to the table
      theTable.add( new TableRow(
                             new TableData( new Text( theDescription ))));

      // Add the table to the page and for spacing, add a break
      thePage.add(theTable);
      thePage.add(new Break());
    }
    catch(Exception e){
    }

		
    // Actions are rendered in reverse list order, so the last action in the list appears first on
    // the page.
    for (int cls = aActions.size() - 1; cls >= 0; cls--){
      IFlexEventActionDescriptor theAction =
         (IFlexEventActionDescriptor)aActions.elementAt( cls );
      ApcSectionHeader theSectionHeader = null;
      try{
        IFormatter theCustomFormatter = theAction.getNameFormatter();
        String theName = theCustomFormatter.format( theAction, aContext.getLocale());
          
        theSectionHeader = new ApcSectionHeader(theName);
        // The section header is added before the support check, so unsupported actions still get a
        // header with a placeholder beneath it.
        thePage.add(theSectionHeader);

        // Check to see if the event supports the action, if not
        // put in a place holder, otherwise create the action class
        // and fill in it's contents
        if ( aSelectedEvent.isFlexEventActionAllowed(theAction.getObjectId()))
        {


          // Map old action class names to the classes in the action package
          String theActionClassName = theAction.getActionClassname();
          // Class names stored under the old package are redirected to the action package. Any
          // other name is loaded exactly as given.
          if (theActionClassName.equals("com.meldevo.m11.components.http.html.apc.omaha.event.ShutdownAction"))
          {
            theActionClassName = "com.meldevo.m11.components.http.omaha.action.ShutdownAction";
          }
          else if (theActionClassName.equals("com.meldevo.m11.components.http.html.apc.omaha.event.NotifyUsersAction"))
          {
            theActionClassName = "com.meldevo.m11.components.http.omaha.action.NotifyUsersAction";
          }
          else if (theActionClassName.equals("com.meldevo.m11.components.http.html.apc.omaha.event.LogEventAction"))
          {
            theActionClassName = "com.meldevo.m11.components.http.omaha.action.LogEventAction";
          }
          else if (theActionClassName.equals("com.meldevo.m11.components.http.html.apc.omaha.event.RunCommandFileAction"))
          {
            theActionClassName = "com.meldevo.m11.components.http.omaha.action.RunCommandFileAction";
          }
          // The class needs a public no-argument constructor. If loading or creating it fails, the
          // error is only traced, and the page keeps just the section header.
          Class theActionClass = Class.forName(theActionClassName);
          Object anObject = theActionClass.newInstance();

          // Objects that are not Actions are created, then dropped without any message.
          if (anObject instanceof Action){
            // Only Action instances are added to the page
            Action theActionHTML = (Action)anObject;
            theActionHTML.setEvent( aSelectedEvent );
            theActionHTML.refresh(aContext);
            thePage.add(theActionHTML);
            // Every Action added here is also recorded so that getActions and refreshActions reach
            // the same instances shown on the page.
            theActionsHTML.addElement( theActionHTML );

          }
        }
        else // add a place holder for the action 
        {
          thePage.add( new Text("This action is not supported by this event."));
        }

      }
      catch(Exception e){
        DEBUG.Trace("Error creating the action class");
        DEBUG.Trace( e.toString() );
      }
    }
	}


	// *****************************************************************************
	/**
	 * getActions returns the cloned actions displayed on the html page.
	 *
	 * @return theActions vector of actions on the page.
	 */
	// *****************************************************************************
	public Vector getActions(){
		// Clone the actions so they can't be changed outside this class.
		return (Vector)(theActionsHTML.clone());
	}

	// *****************************************************************************
	/**
	 * This method calls the action's refresh method to initialize it with the
	 * live data from the user configuration
	 *
	 * @param aContext the running servlet context
	 */
	// *****************************************************************************
	public void refreshActions( PageContext aContext ){
		Action anAction = null;
		// Each call refreshes the stored actions again. Call this only after setup, otherwise the
		// list is empty.
		for (int cls = 0; cls < theActionsHTML.size(); cls++){

			anAction = (Action)theActionsHTML.elementAt(cls);
			anAction.refresh( aContext );
		}
	}

	// *****************************************************************************
	/**
	 * setupEvents adds a select box with all the events to set up actions for.
	 *
	 * @param aContext the running context of the current session
	 */
	// *****************************************************************************
	public void setupEvents( Hashtable aEvents, PageContext aContext ) {

		Select theSelect = new Select(kEvent);

		thePage.addSection(theHeaderText, theSubHeaderText);

		String theName;
		
		Enumeration theEnumeration = aEvents.elements();
		while (theEnumeration.hasMoreElements()) {
		   IFlexEventDescriptor theEvent = (IFlexEventDescriptor)(theEnumeration.nextElement());
		
		   IFormatter theNameFormatter = theEvent.getNameFormatter();
		   try{ 
		   	// One bad formatter does not hide the event; it just shows a placeholder name.
		   	theName = theNameFormatter.format(theEvent, aContext.getLocale());
		   }
		   catch (Exception e){
				// The formatter is incorrect so just use this as the name
			  theName = "Bad_Event_Name_Formater";
		   }

		   Option theOption = new Option();
		   theOption.setValue(theEvent.getHTMLId());
		   theOption.setDisplayText(theName);

       // Marks the posted event as selected so the choice survives the submit round trip. Events
       // whose ids are equal would all be marked.
       String theCurrentEvent = aContext.getPostQueryValue("Event");
       if ( theEvent.getHTMLId().equals( theCurrentEvent ))
       {
           theOption.setSelected(true);
       }

		   theSelect.add(theOption);
		}

		// Submits back to this page's own path, with the select posting "Event".
		ApcForm theForm = new ApcForm(kEvent, OmahaServlets.kSingleSelectEvent);
		Button theButton = new Button();
		theButton.setType("Submit");
		theButton.setValue("Configure");


		theForm.add(theSelect);
		theForm.add(new NonBlankSpace());
		theForm.add(theButton);
		thePage.add(theForm);
	}

	// *****************************************************************************
	/**
	 * Change the stored locale sensitive labels to those matching the locale.
	 */
	// *****************************************************************************
	public void changeLanguage(Locale aLocale){

		String theKey = kResourceFile;

		try{
			ResourceBundle theBundle = ResourceBundle.getBundle(theKey, aLocale);
		
			theKey = kHeaderId;
			theHeaderText = theBundle.getString(theKey);
			theKey = kSubHeaderId;
			theSubHeaderText = theBundle.getString(theKey);

		}
		catch ( MissingResourceException e ){
			DEBUG.Trace("Http cannot load a needed resource called: " + theKey);
			DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
		}
	}
}
