<%-- Scheduled shutdown: the form page; in the wizard its form carries wizard and wizardPageDirty. --%>
<%
    if (Boolean.TRUE.equals(request.getAttribute("wizard")))
        for (String[] field : new String[][] {{"wizard", "true"}, {"wizardPageDirty", "1"}})
        {
            com.meldevo.m11.components.http.servlet.helper.InputValue hidden = new com.meldevo.m11.components.http.servlet.helper.InputValue(field[0], field[0]);
            hidden.setValue(field[1]);
            ((com.meldevo.m11.components.http.servlet.helper.FormPage) request.getAttribute("page")).getHiddenInputs().add(hidden);
        }
%>
<%@ include file="page.jspf" %>
</body></html>
