/*
 * Creates, repoints and deletes protected resources of type MCP_SERVER in an AM domain, resolving
 * the AM organization, environment, HTTP client and bearer token through the per-organization APIs
 * from the client factory. Creation takes two steps: the SDK create call returns the resource id
 * and client credentials, then a raw HTTP PATCH sets the tool features and OAuth scopes on that
 * id. If the PATCH fails, the new resource is deleted on a best-effort basis and the PATCH error
 * is rethrown. Each upstream call is awaited, so every method blocks until AM answers.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.identity.exception.AmUpstreamException;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpServerPort;

import io.gravitee.am.sdk.management.model.NewProtectedResource;
import io.gravitee.am.sdk.management.model.ProtectedResourceSecret;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class AmSdkMcpServerClient implements AmMcpServerPort {

    private static final Logger log = NodeLoggerFactory.getLogger(AmSdkMcpServerClient.class);

    /**
     * Sent as the type on create and passed again on delete, so both calls address the same kind
     * of resource.
     */
    private static final String AM_MCP_SERVER_RESOURCE_TYPE = "MCP_SERVER";

    private final AmSdkClientFactory clientFactory;

    @Override
    public CreatedMcpServerResource createMcpServerResource(
        String orgId,
        String envId,
        String domainId,
        String name,
        String resourceIdentifier,
        List<McpToolFeature> tools,
        List<String> proxyScopes
    ) {
        AmSdkClientFactory.AmApis apis = clientFactory.forOrg(orgId);

        // The create body carries only the name, the type and a single resource identifier;
        // features and scopes are added by the PATCH that follows.
        NewProtectedResource body = new NewProtectedResource()
            .name(name)
            .type(AM_MCP_SERVER_RESOURCE_TYPE)
            .resourceIdentifiers(List.of(resourceIdentifier));

        log.info("[AIM-DEBUG] createProtectedResource: name='{}' resourceIdentifier='{}'", name, resourceIdentifier);
        ProtectedResourceSecret result = AmSdkInvocations.await(
            apis.protectedResources().createProtectedResource(apis.amOrganizationId(), apis.environmentId(), domainId, body)
        );

        // Without an id the follow-up PATCH and any rollback delete could not address the
        // resource, so the call fails here as a 502.
        if (result == null || result.getId() == null) {
            throw new AmUpstreamException("AM did not return a protected resource id", 502);
        }

        log.info(
            "[AIM-DEBUG] createProtectedResource: success resourceId='{}' clientId='{}'",
            result.getId(),
            result.getClientId()
        );
        log.info(
            "[AIM-DEBUG] patchProtectedResource: resourceId='{}' featureCount={} proxyScopeCount={}",
            result.getId(),
            tools.size(),
            proxyScopes.size()
        );
        // Rollback: a PATCH failure deletes the resource that was just created, so no resource is
        // left without features or scopes. Errors from that delete are swallowed so the caller
        // still gets the PATCH error.
        try {
            patchProtectedResourceRaw(apis, domainId, result.getId(), tools, proxyScopes);
            log.info("[AIM-DEBUG] patchProtectedResource: success");
        } catch (RuntimeException e) {
            log.error("[AIM-DEBUG] patchProtectedResource FAILED: resourceId='{}' error='{}'", result.getId(), e.getMessage());
            try {
                AmSdkInvocations.await(
                    apis
                        .protectedResources()
                        .deleteProtectedResource(
                            apis.amOrganizationId(),
                            apis.environmentId(),
                            domainId,
                            result.getId(),
                            AM_MCP_SERVER_RESOURCE_TYPE
                        )
                );
            } catch (RuntimeException ignored) {
                // best-effort rollback
            }
            throw e;
        }

        // The client secret is taken from the create response; none of the other methods in this
        // class returns it.
        return new CreatedMcpServerResource(result.getId(), result.getClientId(), result.getClientSecret());
    }

    @Override
    public void deleteMcpServerResource(String orgId, String envId, String domainId, String resourceId) {
        AmSdkClientFactory.AmApis apis = clientFactory.forOrg(orgId);
        AmSdkInvocations.await(
            apis
                .protectedResources()
                .deleteProtectedResource(
                    apis.amOrganizationId(),
                    apis.environmentId(),
                    domainId,
                    resourceId,
                    AM_MCP_SERVER_RESOURCE_TYPE
                )
        );
    }

    @Override
    public void updateResourceIdentifier(String orgId, String envId, String domainId, String resourceId, String resourceIdentifier) {
        AmSdkClientFactory.AmApis apis = clientFactory.forOrg(orgId);
        // The body holds only resourceIdentifiers, set to a one-element array that replaces the
        // resource's identifiers with the given value.
        JsonObject body = new JsonObject().put("resourceIdentifiers", new JsonArray(List.of(resourceIdentifier)));
        sendRawPatch(apis, domainId, resourceId, body, "Failed to update protected resource resourceIdentifiers");
    }

    /**
     * Replaces features + OAuth scopes on the AM protected resource via a direct HTTP PATCH.
     */
    private void patchProtectedResourceRaw(
        AmSdkClientFactory.AmApis apis,
        String domainId,
        String resourceId,
        List<McpToolFeature> tools,
        List<String> proxyScopes
    ) {
        // The scope list always starts with openid, profile and email, then each tool's scopes in
        // tool order, then the proxy scopes; scopeSettings mirrors it entry by entry with
        // defaultScope false. For example, one tool with scopes [a, b] and proxy scopes [c] give
        // [openid, profile, email, a, b, c]. Duplicates are not removed, so two tools sharing
        // "read" put it in the list twice.
        JsonArray features = new JsonArray();
        JsonArray scopeSettingsArray = new JsonArray();
        JsonArray scopeKeys = new JsonArray();

        for (String oidcScope : List.of("openid", "profile", "email")) {
            scopeKeys.add(oidcScope);
            scopeSettingsArray.add(new JsonObject().put("scope", oidcScope).put("defaultScope", false));
        }

        for (McpToolFeature t : tools) {
            // Each tool becomes one MCP_TOOL feature carrying its key, description and its own
            // scope list.
            features.add(
                new JsonObject()
                    .put("type", "MCP_TOOL")
                    .put("key", t.key())
                    .put("description", t.description())
                    .put("scopes", new JsonArray(t.scopes()))
            );
            for (String scopeKey : t.scopes()) {
                scopeKeys.add(scopeKey);
                scopeSettingsArray.add(new JsonObject().put("scope", scopeKey).put("defaultScope", false));
            }
        }

        for (String scopeKey : proxyScopes) {
            scopeKeys.add(scopeKey);
            scopeSettingsArray.add(new JsonObject().put("scope", scopeKey).put("defaultScope", false));
        }

        JsonObject oauthSettings = new JsonObject().put("scopes", scopeKeys).put("scopeSettings", scopeSettingsArray);

        JsonObject body = new JsonObject()
            .put("features", features)
            .put("settings", new JsonObject().put("oauth", oauthSettings));
        sendRawPatch(apis, domainId, resourceId, body, "Failed to patch protected resource features");
    }

    /**
     * Sends a JSON PATCH to the AM protected resource endpoint with bearer-token authentication,
     * failing with an {@link AmUpstreamException} on any non-2xx status.
     */
    private void sendRawPatch(AmSdkClientFactory.AmApis apis, String domainId, String resourceId, JsonObject body, String errorMessage) {
        // The URL starts from the SDK client's base path, and every path segment is form-encoded
        // with URLEncoder, so a space becomes '+' and '/' becomes %2F.
        final String url =
            apis.client().getBasePath() +
            "/organizations/" +
            encode(apis.amOrganizationId()) +
            "/environments/" +
            encode(apis.environmentId()) +
            "/domains/" +
            encode(domainId) +
            "/protected-resources/" +
            encode(resourceId);

        // The PATCH goes through the SDK client's underlying Vert.x web client rather than a
        // generated SDK method, so the bearer token and JSON headers are set here by hand.
        HttpResponse<Buffer> resp = AmSdkInvocations.await(
            apis
                .client()
                .getWebClient()
                .patchAbs(url)
                .bearerTokenAuthentication(apis.bearerToken())
                .putHeader("Content-Type", "application/json")
                .putHeader("Accept", "application/json")
                .sendJsonObject(body)
        );
        int status = resp.statusCode();
        // Integer division keeps only the status class. For example, 200 and 204 give 2 and pass,
        // while 404 gives 4 and throws with the upstream status and a message built from the
        // response body.
        if (status / 100 != 2) {
            throw new AmUpstreamException(AmSdkInvocations.describeBody(resp.bodyAsString(), errorMessage), status);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
