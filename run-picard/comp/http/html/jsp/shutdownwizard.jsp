<%-- The shutdown wizard's first page: its steps are the wizard's pages (/config?page=0 preferences, 1 outlet setup,
     2 shutdown settings, 3 outlet sequence, 4 scheduled shutdown); posting it starts the wizard. --%>
<%@ include file="page.jspf" %>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
%>
<form name="shutdownwizardstart" method="post" action="/config">
<input type="submit" name="next" value="<%= esc(texts.getProperty("ShutdownWizard.Start")) %>"/>
</form>
</body></html>
