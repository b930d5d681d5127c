<%-- Preferences (alone or in the wizard): the CEIP choice (enableCEIPCheckBox) and, where the agent offers it, the
     automatic update (enableAutoUpdateCheckBox), as Preferences hands them over and reads them back. --%>
<%@ include file="page.jspf" %>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
%>
<form name="preferencesvalues" method="post" action="/preferences">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<% if (Boolean.TRUE.equals(request.getAttribute("wizard"))) { %><input type="hidden" name="wizard" value="true"/><input type="hidden" name="wizardPageDirty" value="1"/><% } %>
<p><input type="checkbox" name="enableCEIPCheckBox" value="on"<%= Boolean.TRUE.equals(request.getAttribute("isCEIPEnabled")) ? " checked" : "" %>/> <%= esc(texts.getProperty("Preferences.EnableCEIP")) %></p>
<% if (Boolean.TRUE.equals(request.getAttribute("displayAutoUpdate"))) { %>
<p><input type="checkbox" name="enableAutoUpdateCheckBox" value="on"<%= Boolean.TRUE.equals(request.getAttribute("isAutoUpdateEnabled")) ? " checked" : "" %>/> <%= esc(texts.getProperty("Preferences.EnableAutoUpdate")) %></p>
<% } %>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("ButtonApply")) %>"/>
</form>
</body></html>
