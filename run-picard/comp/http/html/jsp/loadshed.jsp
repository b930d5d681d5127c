<%-- Load shedding: each outlet group of the UPS link's outlet system with the load shedding settings it supports,
     as LoadShedServlet reads them back at /setloadshed (n is the group's place in getAllOutletGroups):
     useStayOff<n>, loadShedManualTurnOn<n> (on: the group turns on again when the power returns),
     timeOnBatteryCheck<n> with timeOnBattery<n>, runtimeRemainingCheck<n> with runtimeRemaining<n>,
     loadTresholdCheck<n> with loadTreshold<n>; showtooltips. --%>
<%@ include file="page.jspf" %>
<%@ page import="com.meldevo.datamodel.IOutletSystem,com.meldevo.datamodel.ISwitchedOutletGroup" %>
<%!
    static String check(String aName, boolean aChecked)
    {
        return "<input type=\"checkbox\" name=\"" + aName + "\" value=\"on\"" + (aChecked ? " checked" : "") + "/>";
    }

    static String text(String aName, int aValue)
    {
        return "<input type=\"text\" name=\"" + aName + "\" value=\"" + aValue + "\"/>";
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    IOutletSystem outlets = (IOutletSystem) application.getAttribute("outletSystem");
    List<ISwitchedOutletGroup> groups = outlets == null ? new ArrayList<ISwitchedOutletGroup>() : outlets.getAllOutletGroups();
%>
<form name="loadshedvalues" method="post" action="/setloadshed">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<% for (int i = 0; i < groups.size(); i++) { ISwitchedOutletGroup group = groups.get(i); %>
<fieldset id="outletgroup<%= i %>"><legend><%= esc(group.getOutletName()) %></legend>
<% if (group.isTimeOnBattery_supported()) { %><p><%= check("timeOnBatteryCheck" + i, group.isTimeOnBattery_enabled()) %> <%= esc(texts.getProperty("LoadShedding.TimeOnBattery")) %> <%= text("timeOnBattery" + i, group.getLoadShedTimeOnBatterySetting()) %></p><% } %>
<% if (group.isRunTimeRemaining_supported()) { %><p><%= check("runtimeRemainingCheck" + i, group.isRunTimeRemaining_enabled()) %> <%= esc(texts.getProperty("LoadShedding.RuntimeRemaining")) %> <%= text("runtimeRemaining" + i, group.getLoadShedRunTimeRemainingSetting()) %></p><% } %>
<% if (group.isLoadThreshold_supported()) { %><p><%= check("loadTresholdCheck" + i, group.isLoadThreshold_enabled()) %> <%= esc(texts.getProperty("LoadShedding.LoadThreshold")) %><% if (group.isLoadShedThreshold_Pct_supported()) { %> <%= text("loadTreshold" + i, group.getLoadShedThreshold_Pct()) %><% } %></p><% } %>
<% if (group.isUseOffDelay_supported()) { %><p><%= check("useStayOff" + i, group.isLoadShed_UseOffDelay_enabled()) %> <%= esc(texts.getProperty("LoadShedding.UseStayOffDelay")) %></p><% } %>
<% if (group.isManRestartRequired_supported()) { %><p><%= check("loadShedManualTurnOn" + i, !group.isLoadShed_ManRestartRequired_enabled()) %> <%= esc(texts.getProperty("LoadShedding.TurnOnWhenPowerReturns")) %></p><% } %>
</fieldset>
<% } %>
<p><%= check("showtooltips", outlets != null && outlets.isShowOutletCfgTooltips()) %> <%= esc(texts.getProperty("OutletSequence.ShowTooltips")) %></p>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("ButtonApply")) %>"/>
</form>
</body></html>
