<%@ include file="page.jspf" %>
<% if (Boolean.TRUE.equals(request.getAttribute("commslost"))) { %><p class="error"><%= esc(((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperty("ErrorPage.CommsLost")) %></p><% } %>
</body></html>
