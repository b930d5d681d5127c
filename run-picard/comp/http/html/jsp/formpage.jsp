<%-- A form page. The shutdown now page's servlet reads its inputs by their own names (upsturnoff, startMinutes, ...),
     not as new_/old_ pairs. --%>
<% request.setAttribute("rawInputNames", "shutdownnowform".equals(((com.meldevo.m11.components.http.servlet.helper.FormPage) request.getAttribute("page")).getFormName())); %>
<%@ include file="page.jspf" %>
</body></html>
