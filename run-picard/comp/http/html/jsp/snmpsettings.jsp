<%-- SNMP settings, as SNMPSettings hands them over and reads them back: SNMPV1Enabled, SNMPV3Enabled, SNMPPort and,
     per trap (UPSCriticalEvents, LostCommsEvents), _Enabled, _SendClearingTrap, _RepeatUntilCleared (true when
     checked), _Delay, _RepeatInterval, _RepeatTimes. The profiles and trap receivers are listed; the page's scripts
     (not here) post their changes as V1ProfilesReturn, V3ProfilesReturn and TrapReceiversReturn. --%>
<%@ include file="page.jspf" %>
<%@ page import="com.meldevo.m11.components.SNMPAgent.Util.*" %>
<%!
    static String check(String aName, Object aChecked, String aValue)
    {
        return "<input type=\"checkbox\" name=\"" + aName + "\" value=\"" + aValue + "\"" + (Boolean.TRUE.equals(aChecked) ? " checked" : "") + "/>";
    }

    static String text(String aName, Object aValue)
    {
        return "<input type=\"text\" name=\"" + aName + "\" value=\"" + esc(aValue) + "\"/>";
    }
%>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
%>
<form name="snmpsettingsvalues" method="post" action="/snmpsettings">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<p><%= esc(texts.getProperty("SNMPSettings.EngineId")) %> <%= esc(request.getAttribute("localEngineID")) %></p>
<p><%= esc(texts.getProperty("SNMPSettings.Port")) %> <%= text("SNMPPort", request.getAttribute("discoveryPort")) %></p>
<p><%= check("SNMPV1Enabled", request.getAttribute("SNMPV1Enabled"), "on") %> <%= esc(texts.getProperty("SNMPSettings.V1Enabled")) %></p>
<ul class="v1profiles">
<% if (request.getAttribute("SNMPV1Profiles") != null) for (ApcSNMPv1User user : (List<ApcSNMPv1User>) request.getAttribute("SNMPV1Profiles")) { %>
<li><%= esc(user.getName()) %> <%= esc(user.getNMS()) %> <%= esc(user.getAccessType()) %></li>
<% } %>
</ul>
<p><%= check("SNMPV3Enabled", request.getAttribute("SNMPV3Enabled"), "on") %> <%= esc(texts.getProperty("SNMPSettings.V3Enabled")) %></p>
<ul class="v3profiles">
<% if (request.getAttribute("SNMPV3Profiles") != null) for (ApcSNMPv3User user : (List<ApcSNMPv3User>) request.getAttribute("SNMPV3Profiles")) { %>
<li><%= esc(user.getName()) %> <%= esc(user.getAuthProt()) %> <%= esc(user.getPrivProt()) %></li>
<% } %>
</ul>
<% for (String trap : new String[] {"UPSCriticalEvents", "LostCommsEvents"}) { %>
<p><%= check(trap + "_Enabled", request.getAttribute(trap + "_Enabled"), "true") %> <%= esc(texts.getProperty("SNMPSettings." + trap)) %>
<%= check(trap + "_SendClearingTrap", request.getAttribute(trap + "_SendClearingTrap"), "true") %> <%= esc(texts.getProperty("SNMPSettings.SendClearingTrap")) %>
<%= esc(texts.getProperty("SNMPSettings.Delay")) %> <%= text(trap + "_Delay", request.getAttribute(trap + "_Delay")) %>
<%= esc(texts.getProperty("SNMPSettings.RepeatInterval")) %> <%= text(trap + "_RepeatInterval", request.getAttribute(trap + "_RepeatInterval")) %>
<%= esc(texts.getProperty("SNMPSettings.RepeatTimes")) %> <%= text(trap + "_RepeatTimes", request.getAttribute(trap + "_RepeatTimes")) %>
<%= check(trap + "_RepeatUntilCleared", request.getAttribute(trap + "_RepeatUntilCleared"), "true") %> <%= esc(texts.getProperty("SNMPSettings.RepeatUntilCleared")) %></p>
<% } %>
<ul class="trapreceivers">
<% if (request.getAttribute("SNMPTrapReceivers") != null) for (ApcSNMPTrapNMS receiver : (List<ApcSNMPTrapNMS>) request.getAttribute("SNMPTrapReceivers")) { %>
<li><%= esc(receiver.getEnabled()) %> <%= esc(receiver.getNMSip()) %>:<%= receiver.getNMSport() %> <%= esc(receiver.getType()) %> <%= esc(receiver.getProfile()) %></li>
<% } %>
</ul>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("ButtonApply")) %>"/>
</form>
</body></html>
