<%@ page contentType="text/plain" %><%= norvora.util.client.security.CSRFToken.getToken(session) %>
