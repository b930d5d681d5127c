<%-- Energy usage reporting period (EnergyMgtServlet): the start date and an optional end date, posted to
     /setenergyperiod; the messages of a refused period. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%!
    static String esc(Object aText)
    {
        return aText == null ? "" : aText.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    List<?> errors = (List<?>) request.getAttribute("errormessages");
%>
<html>
<head><title><%= esc(texts.getProperty("TitleOfPage")) %></title></head>
<body>
<h1><%= esc(texts.getProperty("label.ReportingPeriod")) %></h1>
<% for (int i = 0; errors != null && i < errors.size(); i++) { %><p class="error"><%= esc(errors.get(i)) %></p><% } %>
<form name="energyperiod" method="post" action="/setenergyperiod">
<p><%= esc(texts.getProperty("label.StartDate")) %> <input type="text" name="startdate" value="<%= esc(request.getAttribute("startdate")) %>"/></p>
<p><input type="checkbox" name="useEndDate" value="on"<%= Boolean.TRUE.equals(request.getAttribute("useEndDate")) ? " checked" : "" %>/> <%= esc(texts.getProperty("label.CustomEndDate")) %></p>
<p><%= esc(texts.getProperty("label.EndDate")) %> <input type="text" name="enddate" value="<%= esc(request.getAttribute("enddate")) %>"/></p>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("button.Apply")) %>"/>
<input type="submit" name="cancel" value="<%= esc(texts.getProperty("button.Cancel")) %>"/>
</form>
</body></html>
