<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${page.title}</title></head>
<body>
<h1>${page.title}</h1>
<% if (request.getAttribute("loginInvalid") != null) { %><p class="error">${localeData.properties["Login.Invalid"]}</p><% } %>
<% if (request.getAttribute("lockedOut") != null) { %><p class="error">${localeData.properties["Login.LockedOut"]}</p><% } %>
<% if (request.getAttribute("alreadyLoggedOn") != null) { %><p class="error">${localeData.properties["Login.AlreadyLoggedOn"]}</p><% } %>
<form name="${page.formName}" id="${page.formId}" method="post" action="${page.action}">
<input type="hidden" name="formtokenid" value="${formtokenid}"/>
<input type="hidden" name="formtoken" value="${formtoken}"/>
<label>${localeData.properties["Login.Username"]} <input type="text" name="j_username"/></label>
<label>${localeData.properties["Login.Password"]} <input type="password" name="j_password"/></label>
<input type="submit" value="${localeData.properties["Login.LogOn"]}"/>
</form>
</body></html>
