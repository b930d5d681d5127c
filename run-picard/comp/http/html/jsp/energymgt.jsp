<%-- Energy usage summary (EnergyMgtServlet): the reporting period, the energy used over it, its cost and CO2,
     with links to the period and settings forms. --%>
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
    EnergyUsageCountry country = usage.getCountry();
    String symbol = country == null ? "" : country.getCurrencySymbol();
    String cost = country != null && !country.isDisplayedOnLeft() ? request.getAttribute("costtotal") + " " + symbol : symbol + request.getAttribute("costtotal");
%>
<html>
<head><title><%= esc(texts.getProperty("TitleOfPage")) %></title></head>
<body>
<h1><%= esc(texts.getProperty("header")) %></h1>
<table>
<tr><th colspan="2"><%= esc(texts.getProperty("subHeaderPeriod")) %></th></tr>
<tr id="period"><td><%= esc(texts.getProperty("label.ReportingPeriod")) %></td><td><span id="startdate"><%= esc(request.getAttribute("startdate")) %></span> - <span id="enddate"><%= esc(request.getAttribute("enddate")) %></span>
 <a href="/energyperiod" title="<%= esc(texts.getProperty("tooltip.ConfigurePeriod")) %>"><%= esc(texts.getProperty("button.ConfigurePeriod")) %></a></td></tr>
<tr><th colspan="2"><%= esc(texts.getProperty("subHeaderSummary")) %></th></tr>
<tr id="energy"><td><%= esc(texts.getProperty("label.EnergyConsumed")) %></td><td><span id="energytotal"><%= esc(request.getAttribute("energytotal")) %></span> <%= esc(texts.getProperty("label.kwh")) %></td></tr>
<tr id="cost"><td><%= esc(texts.getProperty("label.CostIncurred")) %></td><td><span id="costtotal"><%= esc(cost) %></span></td></tr>
<tr id="co2"><td><%= esc(texts.getProperty("label.CO2Emitted")) %></td><td><span id="co2total"><%= esc(request.getAttribute("co2total")) %></span> <%= esc(texts.getProperty(usage.isUseMetric() ? "label.kg" : "label.lb")) %></td></tr>
<tr id="country"><td><%= esc(texts.getProperty("label.EnergyCountry")) %></td><td><%= esc(country == null ? "" : country.getCountry()) %>
 <a href="/energycfg" title="<%= esc(texts.getProperty("tooltip.ConfigureSettings")) %>"><%= esc(texts.getProperty("button.ConfigureSettings")) %></a></td></tr>
</table>
</body></html>
