/*
 * Renders the connected-servers page: a section header with a help link, a form holding a
 * two-column name and IP table marked for Datatables.js, and a hidden block of localized strings.
 * toHTML first calls setupLanguage, which fills the text fields for the request's locale, and then
 * builds the page from those fields, so the build steps depend on that call coming first.
 * createResources places four of those strings into the hidden block. The table gets only its
 * header row here, so it starts with no data rows.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableHeader;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

public class OmahaConnectedServers implements HTML
{
  private Integer setupId;
  // Resource bundle key values
  private static final String kHeaderId = "ConnectedServer.Header";
  private static final String kSubHeaderId = "ConnectedServer.SubHeader";
  private static final String kNoServersId = "ConnectedServer.NoServers";
  private static final String kNameHeadingId = "ConnectedServer.NameHeading";
  private static final String kIPHeadingId = "ConnectedServer.IPHeading";
  private static final String kErrorId = "ConnectedServer.Error";
  private static final String kNameHeaderId = "ConnectedServer.NameHeader";
  private static final String kIpHeaderId = "ConnectedServer.IpHeader";
  private static final String kAgentCount = "EventLog.AgentCount";
  private static final String kFirst = "EventLog.PaginationFirst";
  private static final String kNext = "EventLog.PaginationNext";
  private static final String kLast = "EventLog.PaginationLast";
  private static final String kPrevious = "EventLog.PaginationPrevious";
  private static final String kDisplay = "EventLog.Display";
  private static final String kAgents = "ConnectedServer.Agents";
  private static final String kProcessing = "ConnectedServer.Processing";

  // Text strings from resource bundle
  private String theNameHeaderText;
  private String theHeaderText;
  private String theSubHeaderText;
  private String theIpHeaderText;
  private String theNoServersText;
  private String theNameHeadingText;
  private String theIPHeadingText;
  private String theErrorText;
  private String theAgentsCountText;
  private String theFirstText;
  private String theNextText;
  private String theLastText;
  private String thePreviousText;
  private String theDisplayText;
  private String theAgentsText;
  private String theProcessingText;

  /**
   * Handed to each new ApcPage that toHTML creates.
   */
  private ServiceManager services;

  public OmahaConnectedServers(Integer setupId, @NonNull ServiceManager sm)
  {
    this.setupId = setupId;
    this.services = sm;
  }

  @Override
  public StringBuilder toHTML(PageContext pageContext)
  {
    // Must run first, because every label below reads a field this call sets. A later request with
    // another locale replaces the strings left by the previous call.
    setupLanguage(pageContext.getLocale());
    // A fresh page is made on each call, so repeated renders never pile scripts or sections onto
    // an earlier page.
    ApcPage page = new ApcPage(services);

    // load the scripts and style sheets needed by this page
    page.addScript("scripts/datatables.min.js");
    page.addScript("scripts/connectedServers.js");
    page.addStyleSheet("styles/datatables.min.css");

    // load the section header
    ApcSectionHeader header = new ApcSectionHeader(theHeaderText, theSubHeaderText);
    header.setHelpId(ApcHelp.POWECHUTE_AGENTS);
    page.add(header);

    // Add the form
    ApcForm form = new ApcForm("ConnectedServers", "/ConnectedServers");

    // Add a table to the form
    Table table = new Table(true);  // Use Datatables.js
    // The id and CSS class are the handles that scripts and style sheets can match on, so renaming
    // either changes which element they find.
    table.setId("servers");
    table.setCssClass("Table_Table");
    form.add(table);

    // Setup the header row
    TableRow row = new TableRow();
    row.setCssClass("Table_Header");
    TableHeader header1 = new TableHeader(new ApcSectionLabel(theNameHeaderText));
    header1.setCssClass("Table_Table");
    TableHeader header2 = new TableHeader(new ApcSectionLabel(theIpHeaderText));
    header2.setCssClass("Table_Table");

    row.add(header1);
    row.add(header2);
    // Only the header row is added, so the rendered table has no data rows.
    table.addHeaderRow(row);
    // END of Table

    pageContext.addFormToken(form);
    page.add(form);

    // Hidden container for localized strings, each under a fixed id, so the text is present in the
    // markup without being shown.
    Division jsres = new Division();
    jsres.setId("jsres");
    jsres.setCssClass("hidden");
    createResources(jsres);
    page.add(jsres);

    return page.toHTML(pageContext);
  }  // end of toHTML()

  /**
   * Appends four spans to the given container: the agent count, the no-agents message, the agents
   * label and the processing label. They get the ids resAgentCount, resNoAgents, resAgents and
   * resProcessing. It reads fields that setupLanguage must already have set.
   */
  private void createResources(Container container)
  {
    // Datatables resources
    Span span = new Span();
    span.setId("resAgentCount");
    span.add(new Text(theAgentsCountText));
    container.add(span);

    span = new Span();
    span.setId("resNoAgents");
    span.add(new Text(theNoServersText));
    container.add(span);

    span = new Span();
    span.setId("resAgents");
    span.add(new Text(theAgentsText));
    container.add(span);

    span = new Span();
    span.setId("resProcessing");
    span.add(new Text(theProcessingText));
    container.add(span);
  }  // end of createResources()

  private void setupLanguage(Locale locale)
  {
    // Resolves one bundle for the locale and reads every key from it, so all strings on the page
    // come from the same language.
    ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);

    theHeaderText = Utils.getResourceString(rb, kHeaderId);
    theSubHeaderText = Utils.getResourceString(rb, kSubHeaderId);
    theNoServersText = Utils.getResourceString(rb, kNoServersId);
    theNameHeadingText = Utils.getResourceString(rb, kNameHeadingId);
    theIPHeadingText = Utils.getResourceString(rb, kIPHeadingId);
    theErrorText = Utils.getResourceString(rb, kErrorId);
    theNameHeaderText = Utils.getResourceString(rb, kNameHeaderId);
    theIpHeaderText = Utils.getResourceString(rb, kIpHeaderId);

    // These Datatables strings pass through Utils.formatDatatablesCount after lookup, while the
    // heading strings above are used exactly as fetched.
    theAgentsCountText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kAgentCount));
    theFirstText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kFirst));
    theNextText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kNext));
    theLastText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kLast));
    thePreviousText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kPrevious));
    theDisplayText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kDisplay));
    theAgentsText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kAgents));
    theProcessingText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kProcessing));
  }  // end of setupLanguage()
}  // end of class OmahaConnectedServers
