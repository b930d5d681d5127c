<%-- Outlet control, the confirmation: the chosen command of one outlet group goes again to /setoutletcmd with
     the button apply (confirmed) or cancel, as OutletStatusServlet reads them. --%>
<%@ include file="page.jspf" %>
<%
    Properties texts = ((com.meldevo.m11.components.http.servlet.LocaleData) request.getAttribute("localeData")).getProperties();
    Object index = request.getAttribute("submitindex");
    String command = (String) request.getAttribute("submitcmd");
%>
<form name="setoutletcmd" method="post" action="/setoutletcmd">
<input type="hidden" name="formtokenid" value="<%= esc(request.getAttribute("formtokenid")) %>"/>
<input type="hidden" name="formtoken" value="<%= esc(request.getAttribute("formtoken")) %>"/>
<input type="hidden" name="outletcmd<%= index %>" value="<%= esc(command) %>"/>
<input type="hidden" name="submit<%= index %>" value="on"/>
<p><%= esc(texts.getProperty("OutletControl.Confirm")) %> <%= esc(texts.getProperty(com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand.valueOf(command).toString(), command)) %></p>
<input type="submit" name="apply" value="<%= esc(texts.getProperty("Yes")) %>"/>
<input type="submit" name="cancel" value="<%= esc(texts.getProperty("No")) %>"/>
</form>
</body></html>
