/*
 * Translates between the identity model's Agent and the AM management SDK's application types. On
 * the read side, toAgent builds a full agent from an Application and toListAgent builds a lighter
 * one from a FilteredApplication. On the write side it builds a NewApplication for creation plus
 * PatchApplication objects for later changes to name and description, identity provider binding,
 * and JWKS settings. The client secret is taken from the creation answer and attached with
 * withClientSecret, because every other builder leaves it null.
 */
package com.mineza.gamma.module.aim.infra.adapter.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.NewAgent;
import io.gravitee.am.sdk.management.model.Application;
import io.gravitee.am.sdk.management.model.ApplicationOAuthSettings;
import io.gravitee.am.sdk.management.model.FilteredApplication;
import io.gravitee.am.sdk.management.model.NewApplication;
import io.gravitee.am.sdk.management.model.PatchApplication;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.jspecify.annotations.Nullable;

/** Maps between the identity model's agents and AM's AGENT applications. */
public final class AgentAdapter {

    /**
     * The application type sent to AM on every creation.
     */
    private static final String AGENT_TYPE = "AGENT";

    private AgentAdapter() {}

    public static Agent toAgent(Application app, ObjectMapper objectMapper) {
        // Settings, redirect URIs and client id stay null when the application has no settings at
        // all.
        Agent.AgentSettings settings = null;
        List<String> redirectUris = null;
        String clientId = null;
        if (app.getSettings() != null) {
            ApplicationOAuthSettings o = app.getSettings().getOauth();
            // OAuth settings are copied field by field. The JWKS object is turned into a Jackson
            // tree with valueToTree, and it stays null when absent.
            Agent.OAuthSettings oauth = o == null ? null : new Agent.OAuthSettings(o.getClientId(), o.getRedirectUris(), o.getTokenEndpointAuthMethod(),
                o.getJwks() == null ? null : objectMapper.valueToTree(o.getJwks()), o.getJwksUri(), o.getGrantTypes(), o.getResponseTypes(), o.getScopes());
            Map<String, Object> w = app.getSettings().getWorkloadIdentitySettings();
            // SPIFFE settings are built only when both trustDomain and subject are present. Those
            // two are turned into strings with String.valueOf, and subjectMatchMode is cast to
            // String and may be null.
            Agent.SpiffeSettings spiffe = w == null || w.get("trustDomain") == null || w.get("subject") == null
                ? null
                : new Agent.SpiffeSettings(String.valueOf(w.get("trustDomain")), String.valueOf(w.get("subject")), (String) w.get("subjectMatchMode"));
            // The agent-type settings wrap the application kind and are null when there is no
            // kind.
            settings = new Agent.AgentSettings(oauth, app.getKind() == null ? null : new Agent.AgentTypeSettings(app.getKind()), spiffe);
            // Redirect URIs and client id are read from the OAuth settings, not from the top level
            // of the application.
            redirectUris = o == null ? null : o.getRedirectUris();
            clientId = o == null ? null : o.getClientId();
        }
        List<Agent.AgentIdentityProviderRef> idps = app.getIdentityProviders() == null ? null : app.getIdentityProviders().stream()
            .map(i -> new Agent.AgentIdentityProviderRef(String.valueOf(i.get("identity")), i.get("priority") instanceof Number n ? n.intValue() : null, (String) i.get("selectionRule")))
            .toList();
        // The type is the SDK enum's value, and the client secret is always null here.
        return new Agent(app.getId(), app.getName(), app.getDescription(), app.getType() == null ? null : app.getType().getValue(), app.getKind(), clientId,
            redirectUris, idps, settings, app.getEnabled(), app.getCreatedAt(), app.getUpdatedAt(), null);
    }

    public static Agent toListAgent(FilteredApplication fa) {
        // The list view carries only the summary fields; redirect URIs, identity providers,
        // settings and secret are null.
        return new Agent(fa.getId(), fa.getName(), fa.getDescription(), fa.getType() == null ? null : fa.getType().getValue(), fa.getKind(),
            fa.getClientId(), null, null, null, fa.getEnabled(), fa.getCreatedAt(), fa.getUpdatedAt(), null);
    }

    public static NewApplication toNewApplication(NewAgent spec) {
        NewApplication app = new NewApplication();
        app.setName(spec.name());
        app.setType(AGENT_TYPE);
        // The kind sent to AM is the enum constant name of the agent type.
        app.setKind(spec.agentType().name());
        app.setDescription(spec.description());
        // A blank client id is sent as null, the same as one that was never given.
        app.setClientId(spec.clientId() == null || spec.clientId().isBlank() ? null : spec.clientId());
        app.setRedirectUris(spec.redirectUris());
        return app;
    }

    /** The client secret AM shows once, in its creation answer. */
    public static @Nullable String extractClientSecret(@Nullable Application app) {
        // Each step of the chain is null-checked, so any missing level gives null rather than an
        // exception.
        return app == null || app.getSettings() == null || app.getSettings().getOauth() == null ? null : app.getSettings().getOauth().getClientSecret();
    }

    public static Agent withClientSecret(Agent a, String secret) {
        // Every field is copied unchanged except the client secret, which is replaced.
        return new Agent(a.id(), a.name(), a.description(), a.type(), a.subType(), a.clientId(), a.redirectUris(), a.identityProviders(), a.settings(),
            a.enabled(), a.createdAt(), a.updatedAt(), secret);
    }

    /** A null name or description stays as stored. */
    public static PatchApplication updatePatch(@Nullable String name, @Nullable String description) {
        PatchApplication patch = new PatchApplication();
        patch.setName(name);
        patch.setDescription(description);
        return patch;
    }

    /** Binds the agent to one identity provider; a null or blank id unbinds it. */
    public static PatchApplication idpPatch(@Nullable String idpId) {
        PatchApplication patch = new PatchApplication();
        // A bound provider is sent as a one-entry list with priority 0, and unbinding sends an
        // empty list.
        patch.setIdentityProviders(idpId == null || idpId.isBlank() ? List.of() : List.of(Map.of("identity", idpId, "priority", 0)));
        return patch;
    }

    /** The JWKS settings given at creation; null when the agent takes none or none was given. */
    public static @Nullable PatchApplication jwksCreatePatch(NewAgent spec, boolean supportsJwks, ObjectMapper objectMapper) {
        // A JSON null JWKS counts as absent, just like a Java null.
        boolean hasJwks = spec.jwks() != null && !spec.jwks().isNull();
        boolean hasUri = spec.jwksUri() != null && !spec.jwksUri().isBlank();
        // No patch is built when JWKS is unsupported or when neither a key set nor a URI was
        // given.
        if (!supportsJwks || (!hasJwks && !hasUri)) {
            return null;
        }
        Map<String, Object> oauth = new LinkedHashMap<>();
        // The auth method is set to private_key_jwt whenever a key set or a URI is sent. When both
        // are given, both go in the same patch.
        oauth.put("tokenEndpointAuthMethod", "private_key_jwt");
        if (hasJwks) {
            oauth.put("jwks", jwksFromJson(spec.jwks(), objectMapper));
        }
        if (hasUri) {
            oauth.put("jwksUri", spec.jwksUri());
        }
        PatchApplication patch = new PatchApplication();
        // The OAuth map is nested under the settings key "oauth".
        patch.setSettings(Map.of("oauth", oauth));
        return patch;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> jwksFromJson(JsonNode jwks, ObjectMapper objectMapper) {
        // The JSON tree is converted to a plain map. The cast is unchecked because convertValue is
        // given the raw Map type.
        return objectMapper.convertValue(jwks, Map.class);
    }

    /** EXACT unless a mode is given. */
    public static String normalizeSubjectMatchMode(@Nullable String mode) {
        // A null or blank mode becomes EXACT. Any other value is trimmed and upper-cased with
        // Locale.ROOT, so " exact " becomes "EXACT".
        return mode == null || mode.isBlank() ? "EXACT" : mode.trim().toUpperCase(Locale.ROOT);
    }
}
