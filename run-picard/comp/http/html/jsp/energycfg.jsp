<%-- Energy usage settings (EnergyMgtServlet): the country, and the cost and CO2 per kWh that override its defaults,
     posted to /setenergycfg. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.meldevo.datamodel.*" %>
<%!
    static String esc(Object aText)
    {
        return aText == null ? "" : aText.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    IEnergyUsageReporting usage = (IEnergyUsageReporting) request.getAttribute("usage");
    String selected = usage.getCountry() == null ? "" : usage.getCountry().getCountryCode();
    Object co2 = usage.isUseMetric() ? (Object) usage.getCo2EmissionKilosPerKWh() : request.getAttribute("co2lb");
%>
<html>
<head><title><%= esc(texts.getProperty("TitleOfPage")) %></title></head>
<body>
<h1><%= esc(texts.getProperty("subHeaderSettings")) %></h1>
<form name="energycfg" method="post" action="/setenergycfg">
<p><%= esc(texts.getProperty("label.CountryText")) %> <select name="country">
<% for (Object each : (List<?>) request.getAttribute("countries")) { EnergyUsageCountry country = (EnergyUsageCountry) each; %>
<option value="<%= esc(country.getCountryCode()) %>"<%= country.getCountryCode().equals(selected) ? " selected" : "" %>><%= esc(country.getCountry()) %></option>
<% } %>
</select></p>
<p><input type="checkbox" name="manualCheck" value="on"<%= usage.isUserData() ? " checked" : "" %>/> <%= esc(texts.getProperty("label.OverrideDefaultSettings")) %></p>
<p><%= esc(texts.getProperty("label.CostKWh")) %> <input type="text" name="costkwh" value="<%= usage.getCostPerKWh() %>"/></p>
<p><%= esc(texts.getProperty("label.CO2KWh")) %> <input type="text" name="co2kwh" value="<%= esc(co2) %>"/>
<input type="radio" name="massunit" value="kg"<%= usage.isUseMetric() ? " checked" : "" %>/> <%= esc(texts.getProperty("label.Kilograms")) %>
<input type="radio" name="massunit" value="lb"<%= usage.isUseMetric() ? "" : " checked" %>/> <%= esc(texts.getProperty("label.Pounds")) %></p>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("button.Apply")) %>"/>
<input type="submit" name="cancel" value="<%= esc(texts.getProperty("button.Cancel")) %>"/>
</form>
</body></html>
