<%@ include file="page.jspf" %>
</body></html>
