<%-- Event actions: the events of the UPS link's event list by category, each with the actions it allows, as
     EventActionsConfiguration reads them back at /seteventactionscfg (new_/old_ pairs, <oid> the event's id):
     value_logging_<oid>, value_email_<oid>, value_shutdown_<oid> (check boxes), and value_cmdfile_checkbox_<oid>
     (true/false) with value_cmdfile_listPosition_<oid> (a file of the command files folder),
     value_cmdfile_durationMin_<oid> and value_cmdfile_durationSec_<oid>; apply. --%>
<%@ include file="page.jspf" %>
<%@ page import="com.meldevo.datamodel.EventAction" %>
<%!
    static String check(String aName, boolean anAllowed, boolean aChecked)
    {
        if (!anAllowed) return "";
        return "<input type=\"checkbox\" name=\"new_" + aName + "\" value=\"on\"" + (aChecked ? " checked/><input type=\"hidden\" name=\"old_" + aName + "\" value=\"on\"" : "") + "/>";
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    Map<?, ?> cmdFiles = (Map<?, ?>) request.getAttribute("cmdFilesListMap");
    String category = null;
%>
<form name="eventactions" method="post" action="<%= esc(theForm.getAction()) %>">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<p id="cmdFilesDir" title="<%= esc(request.getAttribute("cmdFilesDirTooltip")) %>"><%= esc(texts.getProperty("ShutdownSettings.CommandFilesDir")) %> <%= esc(request.getAttribute("cmdFilesDir")) %></p>
<table id="eventActionsList">
<tr><th><%= esc(texts.getProperty("EventActions.Event")) %></th><th><%= esc(texts.getProperty("EventActions.Logging")) %></th><th><%= esc(texts.getProperty("EventActions.Email")) %></th>
<th><%= esc(texts.getProperty("EventActions.CommandFile")) %></th><th><%= esc(texts.getProperty("EventActions.Shutdown")) %></th></tr>
<% for (EventAction event : (List<EventAction>) request.getAttribute("eventActionsList")) { String oid = event.getEventOid(); %>
<% if (!event.getEventCategory().equals(category)) { category = event.getEventCategory(); %><tr><th colspan="5"><%= esc(category) %></th></tr><% } %>
<tr id="<%= esc(oid) %>"><td title="<%= esc(event.getEventDescription()) %>"><%= esc(event.getEventName()) %></td>
<td><%= check("value_logging_" + oid, event.isLoggingAllowed(), event.isLoggingEnabled()) %></td>
<td><%= check("value_email_" + oid, event.isEmailAllowed(), event.isEmailEnabled()) %></td>
<td><% if (event.isCmdFileAllowed()) { %><select name="new_value_cmdfile_checkbox_<%= esc(oid) %>"><option value="false">-</option><option value="true"<%= event.isCmdFileEnabled() ? " selected" : "" %>><%= esc(texts.getProperty("Yes")) %></option></select>
<% if (event.isCmdFileEnabled()) { %><input type="hidden" name="old_value_cmdfile_checkbox_<%= esc(oid) %>" value="true"/><% } %>
<select name="new_value_cmdfile_listPosition_<%= esc(oid) %>"><% for (Object file : cmdFiles.keySet()) { %><option<%= file.equals(event.getCmdFileListPosition()) ? " selected" : "" %>><%= esc(file) %></option><% } %></select>
<input type="text" name="new_value_cmdfile_durationMin_<%= esc(oid) %>" value="<%= event.getCmdFileDurationMin() %>"/>:<input type="text" name="new_value_cmdfile_durationSec_<%= esc(oid) %>" value="<%= event.getCmdFileDurationSec() %>"/> <%= esc(texts.getProperty("PSShutdownNow.MinutesSeconds")) %><% } %></td>
<td><%= check("value_shutdown_" + oid, event.isShutdownAllowed(), event.isShutdownEnabled()) %></td></tr>
<% } %>
</table>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("Apply")) %>"/>
</form>
</body></html>
