<%-- Log settings: the event log's and data log's settings, as LogSettings reads them back (new_/old_ pairs). --%>
<%@ include file="page.jspf" %>
<%!
    static String setting(String aLabel, String aControls)
    {
        return "<p>" + esc(aLabel) + " " + aControls + "</p>\n";
    }

    static String checkBox(String anId, Object aChecked)
    {
        boolean checked = Boolean.TRUE.equals(aChecked);
        return "<input type=\"checkbox\" name=\"new_" + anId + "\" value=\"on\"" + (checked ? " checked" : "") + "/>"
            + (checked ? "<input type=\"hidden\" name=\"old_" + anId + "\" value=\"on\"/>" : "");
    }

    static String select(String anId, Object anOptions, Object aSelected)
    {
        StringBuilder out = new StringBuilder("<select name=\"new_" + anId + "\">");
        if (anOptions instanceof Map)
            for (Object entry : ((Map<?, ?>) anOptions).entrySet())
            {
                Object value = ((Map.Entry<?, ?>) entry).getKey();
                out.append("<option value=\"").append(esc(value)).append("\"").append(String.valueOf(value).equals(String.valueOf(aSelected)) ? " selected" : "")
                   .append(">").append(esc(((Map.Entry<?, ?>) entry).getValue())).append("</option>");
            }
        return out.append("</select><input type=\"hidden\" name=\"old_").append(anId).append("\" value=\"").append(esc(aSelected)).append("\"/>").toString();
    }

    static String input(String anId, Object aValue, boolean anOld)
    {
        return "<input type=\"text\" name=\"new_" + anId + "\" value=\"" + esc(aValue) + "\"/>"
            + (anOld ? "<input type=\"hidden\" name=\"old_" + anId + "\" value=\"" + esc(aValue) + "\"/>" : "");
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
%>
<form name="logsettingsvalues" method="post" action="/logsettings">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<%= setting(texts.getProperty("LogSettings.EventLogEnabled"), checkBox("value_eventloggingEnabledCheckBox", request.getAttribute("eventLoggingEnabled"))) %>
<%= setting(texts.getProperty("LogSettings.EventLogExpiration"), select("value_eventLogExpirationSelect", request.getAttribute("eventLogExpirationOptionsMap"), request.getAttribute("eventLogSelectValue"))) %>
<%= setting(texts.getProperty("LogSettings.EventLogSize"), input("value_eventLogSize", request.getAttribute("eventLogSize"), true)) %>
<% if (!Boolean.TRUE.equals(request.getAttribute("isSimpleSignaling"))) { %>
<%= setting(texts.getProperty("LogSettings.DataLogEnabled"), checkBox("value_dataloggingEnabledCheckBox", request.getAttribute("dataLoggingEnabled"))) %>
<%= setting(texts.getProperty("LogSettings.DataLogExpiration"), select("value_dataLogExpirationSelect", request.getAttribute("dataLogExpirationOptionsMap"), request.getAttribute("dataLogSelectValue"))) %>
<%= setting(texts.getProperty("LogSettings.DataLogRecordingInterval"), input("value_dataLogRecordingIntervalMin", request.getAttribute("dataLogRecordingIntervalMin"), false)
        + input("value_dataLogRecordingIntervalSec", request.getAttribute("dataLogRecordingIntervalSec"), false)
        + "<input type=\"hidden\" name=\"old_value_dataLogRecordingInterval\" value=\"" + esc(request.getAttribute("dataLogRecordingInterval")) + "\"/>") %>
<% if (Boolean.TRUE.equals(request.getAttribute("displayDataLogPerformanceWarning"))) { %><p class="warning"><%= esc(texts.getProperty("LogSettings.PerformanceWarning")) %></p><% } %>
<% } %>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("Apply")) %>"/>
</form>
</body></html>
