// Stand-in for the host's sign-in: HTTP Basic against the users of the settings; sets the request's organization and environment.
package io.gravitee.apim.host.rest;

import io.gravitee.apim.host.service.InMemoryPermissionService;
import io.gravitee.rest.api.service.common.GraviteeContext;
import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Pattern SCOPE = Pattern.compile("^/?organizations/([^/]+)/environments/([^/]+)(/.*)?$");

    /** user name -> {password, role} */
    private final Map<String, String[]> users = new HashMap<>();

    public AuthenticationFilter(String users) {
        for (String entry : users.split(",")) {
            String[] parts = entry.trim().split(":", 3);
            if (parts.length == 3) {
                this.users.put(parts[0], new String[] { parts[1], parts[2] });
            }
        }
    }

    public Set<String> userNames() {
        return users.keySet();
    }

    @Override
    public void filter(ContainerRequestContext request) {
        // Only the Basic scheme is read, and the password is compared as plain text. Bearer tokens
        // and session cookies, which the host's own sign-in also accepts, get 401 here.
        String user = authenticatedUser(request.getHeaderString(HttpHeaders.AUTHORIZATION));
        if (user == null) {
            request.abortWith(
                Response
                    .status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"gamma\"")
                    .type(MediaType.APPLICATION_JSON)
                    .entity(Map.of("message", "Authentication required", "http_status", 401))
                    .build()
            );
            return;
        }
        String role = users.get(user)[1];
        SecurityContextHolder
            .getContext()
            .setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(user, null, List.of(new SimpleGrantedAuthority("ROLE_" + role)))
            );
        Matcher scope = SCOPE.matcher(request.getUriInfo().getPath());
        if (scope.matches()) {
            GraviteeContext.setCurrentOrganization(scope.group(1));
            GraviteeContext.setCurrentEnvironment(scope.group(2));
        }
        boolean secure = request.getSecurityContext().isSecure();
        request.setSecurityContext(
            new SecurityContext() {
                @Override
                public Principal getUserPrincipal() {
                    return () -> user;
                }

                // The user's role holds at organization and environment scope: "ORGANIZATION:ADMIN".
                @Override
                public boolean isUserInRole(String r) {
                    return role.equals(r) || ("ORGANIZATION:" + role).equals(r) || ("ENVIRONMENT:" + role).equals(r);
                }

                @Override
                public boolean isSecure() {
                    return secure;
                }

                @Override
                public String getAuthenticationScheme() {
                    return SecurityContext.BASIC_AUTH;
                }
            }
        );
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
        GraviteeContext.cleanContext();
    }

    private String authenticatedUser(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = decoded.substring(0, colon);
        String[] user = users.get(name);
        return user != null && user[0].equals(decoded.substring(colon + 1)) ? name : null;
    }
}
