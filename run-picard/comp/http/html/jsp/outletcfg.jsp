<%-- Outlet sequence: each outlet group of the UPS link's outlet system with its settings, as OutletGroupsServlet
     reads them back: target<n>, turnOffCountdownSetting<n>, stayOffCountdownSetting<n> (not for UPS-link UPSs),
     turnOnCountdownSetting<n>, minimumReturnRuntimeSetting<n>, in getAllOutletGroups order; manualTurnOn (sent
     when the groups' power cycling is on) and showtooltips; in the wizard wizard and wizardPageDirty. --%>
<%@ include file="page.jspf" %>
<%@ page import="com.meldevo.datamodel.IOutletSystem,com.meldevo.datamodel.ISwitchedOutletGroup" %>
<%!
    static String input(String aName, int aValue)
    {
        return "<input type=\"text\" name=\"" + aName + "\" value=\"" + aValue + "\"/>";
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    IOutletSystem outlets = (IOutletSystem) application.getAttribute("outletSystem");
    List<ISwitchedOutletGroup> groups = outlets.getAllOutletGroups();
    boolean upsLink = Boolean.TRUE.equals(request.getAttribute("isUPSLink"));
    boolean cycling = !groups.isEmpty() && !groups.get(0).isManualTurnOn();
%>
<form name="outletform" method="post" action="/setoutletcfg">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<% if (Boolean.TRUE.equals(request.getAttribute("wizard"))) { %><input type="hidden" name="wizard" value="true"/><input type="hidden" name="wizardPageDirty" value="1"/><% } %>
<table>
<tr><th></th><th><%= esc(texts.getProperty("OutletSequence.TurnOffDelay")) %></th><% if (!upsLink) { %><th><%= esc(texts.getProperty("OutletSequence.StayOffDelay")) %></th><% } %>
<th><%= esc(texts.getProperty("OutletSequence.TurnOnDelay")) %></th><th><%= esc(texts.getProperty("OutletSequence.MinimumReturnRuntime")) %></th></tr>
<% for (int i = 0; i < groups.size(); i++) { ISwitchedOutletGroup group = groups.get(i); %>
<tr id="outletgroup<%= i %>"><td><input type="checkbox" name="target<%= i %>" value="on"<%= group.isTargetOutlet() ? " checked" : "" %>/> <%= esc(group.getOutletName()) %></td>
<td><%= input("turnOffCountdownSetting" + i, group.getTurnOffCountdownSetting()) %></td>
<% if (!upsLink) { %><td><%= input("stayOffCountdownSetting" + i, group.getStayOffCountdownSetting()) %></td><% } %>
<td><%= input("turnOnCountdownSetting" + i, group.getTurnOnCountdownSetting()) %></td>
<td><%= input("minimumReturnRuntimeSetting" + i, group.getMinimumReturnRuntimeSetting()) %></td></tr>
<% } %>
</table>
<p><input type="checkbox" name="manualTurnOn" value="on"<%= cycling ? " checked" : "" %>/> <%= esc(texts.getProperty("OutletSequence.PowerCycling")) %></p>
<p><input type="checkbox" name="showtooltips" value="on"<%= outlets.isShowOutletCfgTooltips() ? " checked" : "" %>/> <%= esc(texts.getProperty("OutletSequence.ShowTooltips")) %></p>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("Apply")) %>"/>
</form>
</body></html>
