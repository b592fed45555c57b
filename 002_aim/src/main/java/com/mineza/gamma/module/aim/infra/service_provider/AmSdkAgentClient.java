/*
 * Maps the agent port onto the AM management API for one organization and domain, which
 * `clientFactory.forOrgDomain` resolves on every call. Typed SDK calls handle listing, lookup,
 * creation, deletion and simple patches. CIMD creation and `settings.oauth` changes instead go out
 * as hand-built JSON over the SDK's `WebClient`. Every call blocks on its `Future` through
 * `AmSdkInvocations`, and updates and deletes first pass `requireAgentApp`, so they only act on
 * applications whose type is AGENT. `createAgent` chains creation, follow-up patches (reusing
 * `setSpiffeConfig`) and a re-read, and it deletes the new application if any step after creation
 * throws.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.exception.AgentNotFoundException;
import com.mineza.gamma.module.aim.core.identity.exception.AmUpstreamException;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.AgentType;
import com.mineza.gamma.module.aim.core.identity.model.NewAgent;
import com.mineza.gamma.module.aim.core.identity.model.Page;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;
import com.mineza.gamma.module.aim.infra.adapter.identity.AgentAdapter;

import io.gravitee.am.sdk.management.model.Application;
import io.gravitee.am.sdk.management.model.ApplicationPage;
import io.gravitee.am.sdk.management.model.FilteredApplication;
import io.gravitee.am.sdk.management.model.PatchApplication;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * {@code AmAgentClient} implementation backed by the AM management SDK. Handles agent
 * CRUD plus JWKS and SPIFFE configuration via the {@code settings.oauth} surface.
 */
@RequiredArgsConstructor
public class AmSdkAgentClient implements AmAgentClient {

    private static final Logger log = NodeLoggerFactory.getLogger(AmSdkAgentClient.class);

    /** AM identifies AGENT applications with this {@code type} value; we filter list queries by it. */
    private static final String AGENT_TYPE = "AGENT";

    /**
     * Yields the per-(org, domain) API handles, base path and bearer token. Each public method
     * calls it first and passes the handles down to the helpers.
     */
    private final AmSdkClientFactory clientFactory;
    /**
     * Passed to `AgentAdapter` whenever an SDK `Application` becomes an `Agent`. JSON decoding and
     * the JWKS conversion instead use the SDK client's own object mapper.
     */
    private final ObjectMapper objectMapper;

    // ── list / find ───────────────────────────────────────────────────────────

    @Override
    public Page<Agent> listAgents(String orgId, String envId, String domainId, int page, int perPage) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        // The page and `perPage` values go to AM unchanged. No text query is sent, only the AGENT
        // type filter from `loadPage`.
        ApplicationPage am = AmSdkInvocations.await(loadPage(apis, domainId, page, perPage));
        List<Agent> items = new ArrayList<>();
        collectPage(items, am);
        // When AM omits the page or its total count, the total falls back to the items actually
        // collected. For example, 7 listed agents and no `totalCount` give a total of 7, and a
        // null page gives 0.
        long total = am != null && am.getTotalCount() != null ? am.getTotalCount().longValue() : items.size();
        return new Page<>(items, page, perPage, total);
    }

    /**
     * Goes through `requireAgentApp`, so an id that belongs to a non-agent application is reported
     * as not found rather than mapped.
     */
    @Override
    public Agent findAgent(String orgId, String envId, String domainId, String agentId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        return AgentAdapter.toAgent(requireAgentApp(apis, domainId, agentId), objectMapper);
    }

    // ── create ────────────────────────────────────────────────────────────────

    /**
     * Creates the agent (through the CIMD endpoint when a CIMD URL is given, otherwise
     * through the typed create call), then applies the follow-up config (IdP binding,
     * JWKS, SPIFFE) as separate patches.
     * <p>
     * If a follow-up patch fails, the created agent is deleted again. Delete failures
     * are only logged; the original failure is rethrown.
     */
    @Override
    public Agent createAgent(String orgId, String envId, String domainId, NewAgent spec) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        // Every agent type except AUTONOMOUS counts as user-facing. This flag decides whether an
        // IdP binding is applied and feeds the JWKS eligibility check.
        boolean userFacing = spec.agentType() != AgentType.AUTONOMOUS;
        // A blank CIMD URL is treated like a missing one, so a value of only spaces takes the
        // typed create path.
        boolean cimd = spec.cimdUrl() != null && !spec.cimdUrl().isBlank();

        Application created;
        String appId;
        if (cimd) {
            // The raw CIMD endpoint's response body is not read. The new application is therefore
            // looked up again by listing and matching its OAuth client id against the CIMD URL.
            createCimdAgentRaw(apis, domainId, spec);
            created = findCimdAgentByClientId(apis, domainId, spec.cimdUrl());
            appId = created.getId();
        } else {
            created = AmSdkInvocations.await(
                    apis.applications().createApplication(
                            apis.amOrganizationId(),
                            apis.environmentId(),
                            domainId,
                            AgentAdapter.toNewApplication(spec)));
            // A null response or a response without an id cannot be patched or rolled back, so it
            // fails with 502 before anything else runs.
            appId = created != null ? created.getId() : null;
            if (appId == null) {
                throw new AmUpstreamException(
                        "The identity service did not return an agent id when creating the agent",
                        502);
            }
        }
        log.info(
                "Created agent id={} type={} domain={} cimd={}",
                appId,
                spec.agentType(),
                domainId,
                cimd);

        // The secret is taken from the creation response so it can be grafted onto the re-read
        // agent at the end.
        String createdSecret = AgentAdapter.extractClientSecret(created);

        try {
            // Everything in this try block, including the re-read, triggers the rollback below if
            // it throws a runtime exception.
            boolean refreshed = applyFollowUpPatches(apis, orgId, envId, domainId, appId, spec, userFacing, cimd);
            // Skip a redundant findApplication round-trip when neither the secret surfaced
            // at create-time nor a follow-up patch fired.
            if (refreshed || createdSecret != null) {
                // The re-read repeats the AGENT type check and reflects the state after all
                // follow-up patches.
                Agent full = findAgent(orgId, envId, domainId, appId);
                return createdSecret != null ? AgentAdapter.withClientSecret(full, createdSecret) : full;
            }
            // No patch ran and no secret needs carrying over, so the creation response is mapped
            // as is.
            return AgentAdapter.toAgent(created, objectMapper);
        } catch (RuntimeException err) {
            log.warn("Follow-up patch failed for agent id={}, rolling back", appId, err);
            try {
                AmSdkInvocations.await(
                        apis.applications().deleteApplication(
                                apis.amOrganizationId(),
                                apis.environmentId(),
                                domainId,
                                appId));
            } catch (RuntimeException rollbackErr) {
                // A failed rollback is only logged, so the caller always receives the original
                // failure. In that case the agent may still exist in AM.
                log.warn(
                        "Rollback delete also failed for agent id={} (original failure: {})",
                        appId,
                        err.toString(),
                        rollbackErr);
            }
            throw err;
        }
    }

    /**
     * Raw POST to the CIMD-specific management endpoint
     * ({@code POST /organizations/{org}/environments/{env}/domains/{domain}/cimd/applications}).
     * <p>
     * The request is built as a {@link JsonObject} and dispatched straight through the
     * underlying {@code WebClient}.
     */
    private void createCimdAgentRaw(AmSdkClientFactory.AmApis apis, String domainId, NewAgent spec) {
        // The type is always AGENT, and `kind` carries the agent type's enum name.
        JsonObject body = new JsonObject()
                .put("name", spec.name())
                .put("type", AGENT_TYPE)
                .put("kind", spec.agentType().name())
                .put("cimdUrl", spec.cimdUrl());
        // A blank description is left out of the body entirely rather than sent as an empty value.
        if (spec.description() != null && !spec.description().isBlank()) {
            body.put("description", spec.description());
        }

        // Each path segment is URL-encoded with `encode` before being joined onto the client's
        // base path.
        String url = apis.client().getBasePath()
                + "/organizations/"
                + encode(apis.amOrganizationId())
                + "/environments/"
                + encode(apis.environmentId())
                + "/domains/"
                + encode(domainId)
                + "/cimd/applications";

        // The request is sent with the bearer token from the same `apis` handles used for the
        // typed calls.
        HttpResponse<Buffer> resp = AmSdkInvocations.await(
                apis.client()
                        .getWebClient()
                        .postAbs(url)
                        .bearerTokenAuthentication(apis.bearerToken())
                        .putHeader("Content-Type", "application/json")
                        .putHeader("Accept", "application/json")
                        .sendJsonObject(body));
        int status = resp.statusCode();
        // Integer division keeps only the status class: 201 gives 2 and passes, while 409 gives 4
        // and throws with status 409 and a message built from the body.
        if (status / 100 != 2) {
            throw new AmUpstreamException(
                    AmSdkInvocations.describeBody(resp.bodyAsString(), "Failed to create the agent application"),
                    status);
        }
    }

    /**
     * Locates the freshly-provisioned CIMD agent in AM's application list.
     * Filters on {@code type=AGENT} and matches {@code settings.oauth.clientId}
     * against the given client id.
     */
    private Application findCimdAgentByClientId(AmSdkClientFactory.AmApis apis, String domainId, String clientId) {
        // Only the first page of up to 20 AGENT applications matching the client id as the query
        // text is examined. A match beyond those 20 ends in the 502 below.
        ApplicationPage page = AmSdkInvocations.await(apis.applications()
                .listApplications(
                        apis.amOrganizationId(),
                        apis.environmentId(),
                        domainId,
                        0,
                        20,
                        clientId,
                        null,
                        null,
                        null,
                        List.of(AGENT_TYPE)));
        if (page != null && page.getData() != null) {
            for (FilteredApplication fa : page.getData()) {
                // List entries are fetched in full one at a time so that `settings.oauth.clientId`
                // can be compared exactly. Candidates with missing settings are skipped.
                Application app = AmSdkInvocations.awaitAgent(
                        apis.applications().findApplication(apis.amOrganizationId(), apis.environmentId(), domainId, fa.getId()),
                        fa.getId());
                if (app != null
                        && app.getSettings() != null
                        && app.getSettings().getOauth() != null
                        && clientId.equals(app.getSettings().getOauth().getClientId())) {
                    return app;
                }
            }
        }
        throw new AmUpstreamException(
                "CIMD agent created in AM but could not be located by clientId=" + clientId, 502);
    }

    // ── update ────────────────────────────────────────────────────────────────

    /** Updates the agent's name and/or description. */
    @Override
    public Agent updateAgent(
            String orgId, String envId, String domainId, String agentId, @Nullable String name, @Nullable String description) {
        // The type check runs before the patch, so a non-agent application is never modified here.
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        requireAgentApp(apis, domainId, agentId);
        return patchApp(apis, domainId, agentId, AgentAdapter.updatePatch(name, description));
    }

    /** Sets the identity provider bound to the agent. */
    @Override
    public Agent setIdentityProvider(String orgId, String envId, String domainId, String agentId, @Nullable String idpId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        requireAgentApp(apis, domainId, agentId);
        // The IdP id is passed to `AgentAdapter.idpPatch` as given, including null.
        return patchApp(apis, domainId, agentId, AgentAdapter.idpPatch(idpId));
    }

    /** Configures or clears the agent's JWKS (public-key) client-authentication settings. */
    @Override
    public Agent setJwksConfig(
            String orgId,
            String envId,
            String domainId,
            String agentId,
            boolean enabled,
            @Nullable JsonNode jwks,
            @Nullable String jwksUri) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        requireAgentApp(apis, domainId, agentId);
        // A JSON null node is treated the same as an absent JWKS.
        boolean hasJwks = jwks != null && !jwks.isNull();
        boolean hasUri = jwksUri != null && !jwksUri.isBlank();
        // Built as a raw JsonObject so jwks, jwksUri and workloadIdentitySettings can be
        // sent as explicit nulls alongside tokenEndpointAuthMethod.
        JsonObject oauth = new JsonObject()
                .put(
                        "tokenEndpointAuthMethod",
                        enabled ? "private_key_jwt" : "client_secret_basic")
                .putNull("jwks")
                .putNull("jwksUri");
        // Key material is only written when enabled. Disabling switches the method to
        // `client_secret_basic` and leaves both `jwks` and `jwksUri` null. Enabling with only a
        // URI sets `jwksUri` while `jwks` stays null.
        if (enabled && hasJwks) {
            // The incoming JSON is converted through `AgentAdapter` with the SDK client's mapper,
            // then turned back into a `JsonObject` for the raw body.
            oauth.put("jwks", JsonObject.mapFrom(AgentAdapter.jwksFromJson(jwks, apis.client().getObjectMapper())));
        }
        if (enabled && hasUri) {
            oauth.put("jwksUri", jwksUri);
        }
        // `workloadIdentitySettings` is sent as null, so switching an agent to JWKS also clears
        // any SPIFFE configuration in the request.
        JsonObject settings = new JsonObject().put("oauth", oauth).putNull("workloadIdentitySettings");
        JsonObject body = new JsonObject().put("settings", settings);
        return patchAppRaw(apis, domainId, agentId, body);
    }

    /** Enables/disables SPIFFE workload-identity verification on the agent. */
    @Override
    public Agent setSpiffeConfig(
            String orgId,
            String envId,
            String domainId,
            String agentId,
            boolean enabled,
            @Nullable String trustDomain,
            @Nullable String subject,
            @Nullable String subjectMatchMode) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        requireAgentApp(apis, domainId, agentId);
        // As in setJwksConfig: `workloadIdentitySettings` is always sent (null when
        // disabled), and `jwks`/`jwksUri` are sent as nulls.
        JsonObject oauth = new JsonObject()
                .put(
                        "tokenEndpointAuthMethod",
                        enabled ? "spiffe_jwt" : "client_secret_basic")
                .putNull("jwks")
                .putNull("jwksUri");
        JsonObject settings = new JsonObject().put("oauth", oauth);
        // `trustDomain` and `subject` are written as given, even when null. Only the match mode is
        // passed through `AgentAdapter.normalizeSubjectMatchMode`.
        if (enabled) {
            settings.put(
                    "workloadIdentitySettings",
                    new JsonObject()
                            .put("trustDomain", trustDomain)
                            .put("subject", subject)
                            .put("subjectMatchMode", AgentAdapter.normalizeSubjectMatchMode(subjectMatchMode)));
        } else {
            settings.putNull("workloadIdentitySettings");
        }
        JsonObject body = new JsonObject().put("settings", settings);
        return patchAppRaw(apis, domainId, agentId, body);
    }

    // ── delete ────────────────────────────────────────────────────────────────

    @Override
    public void deleteAgent(String orgId, String envId, String domainId, String agentId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        // Checks the type before deleting, so this path cannot remove non-agent applications.
        requireAgentApp(apis, domainId, agentId);
        AmSdkInvocations.awaitAgent(
                apis.applications().deleteApplication(apis.amOrganizationId(), apis.environmentId(), domainId, agentId),
                agentId);
        log.info("Deleted agent id={} domain={}", agentId, domainId);
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /**
     * Issues the IdP, JWKS and SPIFFE follow-up patches, waiting for each in turn.
     * The {@code PatchApplication}s are built from the original {@code spec} alone.
     * Returns true when at least one patch was issued, so the caller knows to re-fetch.
     */
    private boolean applyFollowUpPatches(
            AmSdkClientFactory.AmApis apis,
            String orgId,
            String envId,
            String domainId,
            String appId,
            NewAgent spec,
            boolean userFacing,
            boolean cimd) {
        // JWKS applies only to non-CIMD agents that are either AUTONOMOUS or HOSTED_DELEGATED. Any
        // other user-facing type passes false into `jwksCreatePatch`.
        boolean supportsJwks = !cimd && (!userFacing || spec.agentType() == AgentType.HOSTED_DELEGATED);
        // The IdP patch is built only for user-facing agents with a non-blank IdP id.
        PatchApplication idpPatch =
                userFacing && spec.idpId() != null && !spec.idpId().isBlank() ? AgentAdapter.idpPatch(spec.idpId()) : null;
        PatchApplication jwksPatch = cimd
                ? null
                : AgentAdapter.jwksCreatePatch(
                        spec, supportsJwks, apis.client().getObjectMapper());
        boolean hasSpiffe = !cimd && spec.spiffe() != null;
        // The result is computed before any patch is sent. A failing patch throws instead of
        // returning, which leaves the rollback to `createAgent`.
        boolean any = idpPatch != null || jwksPatch != null || hasSpiffe;

        // Patches go out in order: IdP, then JWKS, then SPIFFE. The SPIFFE body sets `spiffe_jwt`
        // and nulls `jwks` and `jwksUri`, and it is sent after the JWKS patch.
        if (idpPatch != null) {
            AmSdkInvocations.await(
                    apis.applications().patchApplication(apis.amOrganizationId(), apis.environmentId(), domainId, appId, idpPatch));
        }
        if (jwksPatch != null) {
            AmSdkInvocations.await(
                    apis.applications().patchApplication(apis.amOrganizationId(), apis.environmentId(), domainId, appId, jwksPatch));
        }
        // SPIFFE settings go through the raw PATCH used by setSpiffeConfig.
        if (hasSpiffe) {
            Agent.SpiffeSettings spiffe = spec.spiffe();
            // This goes through the public method, so the agent is looked up and type-checked once
            // more before the raw PATCH.
            setSpiffeConfig(
                    orgId,
                    envId,
                    domainId,
                    appId,
                    true,
                    spiffe.trustDomain(),
                    spiffe.subject(),
                    spiffe.subjectMatchMode());
        }
        return any;
    }

    /** Adds the agents of an {@link ApplicationPage} to the supplied list; a missing page adds nothing. */
    private static void collectPage(List<Agent> sink, @Nullable ApplicationPage page) {
        // A null page or null data list adds nothing, which `listAgents` then reports as zero
        // items.
        if (page == null || page.getData() == null) {
            return;
        }
        for (FilteredApplication fa : page.getData()) {
            sink.add(AgentAdapter.toListAgent(fa));
        }
    }

    /**
     * Returns the AM list-by-type Future for one page of agents — a single
     * paginated list call filtered on type AGENT. The caller drains
     * the result with {@link #collectPage}.
     */
    private Future<ApplicationPage> loadPage(AmSdkClientFactory.AmApis apis, String domainId, int page, int perPage) {
        // The arguments mirror `findCimdAgentByClientId`'s list call, but with the caller's paging
        // and no query text.
        return apis.applications()
                .listApplications(
                        apis.amOrganizationId(),
                        apis.environmentId(),
                        domainId,
                        page,
                        perPage,
                        null,
                        null,
                        null,
                        null,
                        List.of(AGENT_TYPE));
    }

    /**
     * Throws `AgentNotFoundException` when the application is missing, has no type, or has a type
     * value other than AGENT.
     */
    private Application requireAgentApp(AmSdkClientFactory.AmApis apis, String domainId, String agentId) {
        Application app = AmSdkInvocations.awaitAgent(
                apis.applications().findApplication(apis.amOrganizationId(), apis.environmentId(), domainId, agentId), agentId);
        if (app == null || app.getType() == null || !AGENT_TYPE.equals(app.getType().getValue())) {
            throw new AgentNotFoundException(agentId);
        }
        return app;
    }

    /**
     * A typed PATCH that maps AM's returned application straight to an `Agent`, with no separate
     * re-read.
     */
    private Agent patchApp(AmSdkClientFactory.AmApis apis, String domainId, String agentId, PatchApplication patch) {
        Application updated = AmSdkInvocations.awaitAgent(
                apis.applications()
                        .patchApplication(apis.amOrganizationId(), apis.environmentId(), domainId, agentId, patch),
                agentId);
        return AgentAdapter.toAgent(updated, objectMapper);
    }

    /**
     * PATCH using a raw {@code JsonObject} body, used for {@code settings.oauth}
     * mutations. Issues the request through the SDK's underlying {@code WebClient}.
     */
    private Agent patchAppRaw(AmSdkClientFactory.AmApis apis, String domainId, String agentId, JsonObject body) {
        // Built the same way as the CIMD URL, with every segment including the agent id
        // URL-encoded.
        String url = apis.client().getBasePath()
                + "/organizations/"
                + encode(apis.amOrganizationId())
                + "/environments/"
                + encode(apis.environmentId())
                + "/domains/"
                + encode(domainId)
                + "/applications/"
                + encode(agentId);
        try {
            HttpResponse<Buffer> resp = AmSdkInvocations.await(
                    apis.client()
                            .getWebClient()
                            .patchAbs(url)
                            .bearerTokenAuthentication(apis.bearerToken())
                            .putHeader("Content-Type", "application/json")
                            .putHeader("Accept", "application/json")
                            .sendJsonObject(body));
            int status = resp.statusCode();
            // Same status-class check as the CIMD create. A non-2xx reply throws with AM's status
            // and a message built from the body.
            if (status / 100 != 2) {
                throw new AmUpstreamException(
                        AmSdkInvocations.describeBody(resp.bodyAsString(), "Failed to update the agent"), status);
            }
            // The response body is parsed into the SDK `Application` with the SDK client's mapper,
            // then mapped to an `Agent` with this class's mapper.
            Application app =
                    apis.client().getObjectMapper().readValue(resp.bodyAsString(), Application.class);
            return AgentAdapter.toAgent(app, objectMapper);
        } catch (JsonProcessingException e) {
            // Only JSON decoding failures are caught here. They become an upstream error with no
            // status and the original exception as cause.
            throw new AmUpstreamException("Failed to decode AM patch response: " + e.getMessage(), null, e);
        }
    }

    /**
     * Encodes one path segment as UTF-8 with `URLEncoder`.
     */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
