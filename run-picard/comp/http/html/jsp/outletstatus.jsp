<%-- Outlet control: each outlet group of the UPS link's outlet system with its status and the commands the
     validator allows it now (request attribute sogcmds, one list a group in getAllOutletGroups order); a group's
     command goes as outletcmd<n> with its button submit<n>, as OutletStatusServlet reads them. --%>
<%@ include file="page.jspf" %>
<%@ page import="com.meldevo.datamodel.IOutletSystem,com.meldevo.datamodel.ISwitchedOutletGroup" %>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    List<ISwitchedOutletGroup> groups = ((IOutletSystem) application.getAttribute("outletSystem")).getAllOutletGroups();
    List<?> commands = (List<?>) request.getAttribute("sogcmds");
%>
<% if (Boolean.TRUE.equals(request.getAttribute("errorState"))) { %>
<p class="error"><%= esc(texts.getProperty("OutletControl.CommandNotAllowed")) %> <%= esc(request.getAttribute("submitcmd")) %></p>
<% } %>
<form name="outletcmd" method="post" action="/outletcmd">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<table>
<% for (int i = 0; i < groups.size(); i++) { ISwitchedOutletGroup group = groups.get(i); %>
<tr id="outletgroup<%= i %>"><td><%= esc(group.getOutletName()) %></td>
<td><%= esc(String.join(", ", group.getDescribedOutletStatus() == null ? new String[0] : group.getDescribedOutletStatus())) %></td>
<td><select name="outletcmd<%= i %>">
<% for (ISwitchedOutletGroup.OutletGroupCommand command : (ISwitchedOutletGroup.OutletGroupCommand[]) commands.get(i)) { %>
<option value="<%= command.name() %>"><%= esc(texts.getProperty(command.toString(), command.name())) %></option>
<% } %>
</select> <input type="submit" name="submit<%= i %>" value="<%= esc(texts.getProperty("Apply")) %>"/></td></tr>
<% } %>
</table>
</form>
</body></html>
