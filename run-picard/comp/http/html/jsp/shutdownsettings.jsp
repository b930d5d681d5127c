<%-- Shutdown settings: what to do on a power failure (value_shutdownSettingsRadioButtonGroup: immediately, timed,
     run_limit, never), the time on battery before shutting down (value_TimeOnBatteryThreshold), the runtime limit
     where the UPS offers one (value_LowRuntimeThreshold), the command file run when the shutdown starts
     (cmdfile_select) with its duration (osShutdownDelay) and the UPS turn-off delay where the page gives one
     (turnOffCountdownSetting), as ShutdownSettings reads them back; the values come from the UPS link's models.
     In the wizard the form carries wizard and wizardPageDirty, and next (on to the wizard's next page) beside apply
     (which ends the wizard). --%>
<%@ include file="page.jspf" %>
<%@ page import="com.meldevo.datamodel.*" %>
<%!
    static String option(Object aValue, Object aText, boolean aSelected)
    {
        return "<option value=\"" + esc(aValue) + "\"" + (aSelected ? " selected" : "") + ">" + esc(aText) + "</option>";
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    IPCBESettings settings = (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class);
    IBatterySystem battery = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);
    IOSShutdown osShutdown = (IOSShutdown) DataModelRegistry.getDataModel(IOSShutdown.class);
    String condition = settings.getPowerFailureConditionString();
%>
<form name="shutdownsettingsvalues" method="post" action="/shutdownsettings">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<% if (Boolean.TRUE.equals(request.getAttribute("wizard"))) { %><input type="hidden" name="wizard" value="true"/><input type="hidden" name="wizardPageDirty" value="1"/><% } %>
<p><%= esc(texts.getProperty("ShutdownSettings.OnPowerFailure")) %></p>
<% for (String choice : new String[] {"ShutdownImmediately", "ShutdownAfterTimeOnBattery", "ShutdownAtRuntimeLimit", "ShutdownNever"}) { String value = (String) request.getAttribute(choice); %>
<p><input type="radio" name="value_shutdownSettingsRadioButtonGroup" value="<%= esc(value) %>"<%= value.equals(condition) ? " checked" : "" %>/> <%= esc(texts.getProperty("ShutdownSettings." + choice)) %></p>
<% } %>
<% if (battery != null) { %>
<p><%= esc(texts.getProperty("ShutdownSettings.TimeOnBattery")) %> <input type="text" name="value_TimeOnBatteryThreshold" value="<%= esc(battery.getTimeOnBatteryThreshold()) %>"/></p>
<% } %>
<% if (request.getAttribute("runtimeLimitData") != null) { %>
<p><%= esc(texts.getProperty("ShutdownSettings.RuntimeLimit")) %> <select name="value_LowRuntimeThreshold">
<% for (Object limit : (List<?>) request.getAttribute("runtimeLimitData")) { %><%= option(limit, limit, limit.equals(request.getAttribute("runtimeLimitSelectedData"))) %><% } %>
</select></p>
<% } %>
<p><%= esc(texts.getProperty("ShutdownSettings.CommandFile")) %> <select name="cmdfile_select">
<% for (Map.Entry<?, ?> file : ((Map<?, ?>) request.getAttribute("cmdFilesListMap")).entrySet()) { %><%= option(file.getKey(), file.getValue(), file.getKey().equals(request.getAttribute("cmdFileSelected"))) %><% } %>
</select> <%= esc(texts.getProperty("ShutdownSettings.CommandFileDuration")) %> <input type="text" name="osShutdownDelay" value="<%= osShutdown.getShutdownEventCmdFileDuration() %>"/></p>
<p><%= esc(texts.getProperty("ShutdownSettings.CommandFilesDir")) %> <%= esc(request.getAttribute("cmdFilesDir")) %></p>
<% SelectValue turnOff = (SelectValue) request.getAttribute("turnOffDelayData"); if (turnOff != null) { %>
<p><%= esc(texts.getProperty("ShutdownSettings.TurnOffDelay")) %> <select name="turnOffCountdownSetting">
<% for (int i = 0; i < turnOff.getOptionList().size(); i++) { SelectOption delay = turnOff.getOptionList().get(i); %><%= option(delay.getValue(), delay.getDisplayValue(), i == turnOff.getSelectedIndex()) %><% } %>
</select></p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("wizard"))) { %><input type="submit" name="next" value="<%= esc(texts.getProperty("ShutdownWizard.Next", "Next")) %>"/>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("ShutdownWizard.Finish", "Finish")) %>"/>
<% } else { %><input type="submit" name="apply" value="<%= esc(texts.getProperty("ButtonApply")) %>"/><% } %>
</form>
</body></html>
