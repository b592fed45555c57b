/*
 * Turns a workflow's per-source auth settings into backend credentials keyed by gateway base URL,
 * and optionally into concrete request headers. resolveBackendAuth walks the sources, looks up
 * each one's profile, decrypts and converts it, and merges the result into an insertion-ordered
 * map by base URL. It then rejects sourceAuth entries that matched no source.
 * resolveByGatewayBaseUrl builds on that result and maps each credential type to the header a run
 * sends.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowBackendAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/// Converts workflow source auth profiles into one WorkflowBackendAuth entry per distinct
/// backend base URL.
///
/// Rule:
///   * For every source in the bundle, find its `WorkflowSourceAuth` entry by
///     `sourceRef` name, then take the matching `AuthProfile`.
///   * Decrypt the profile's `AuthProfileCredentials` and translate it to a runtime
///     `WorkflowBackendAuth` keyed on the source's normalized `gatewayBaseUrl`.
///   * Sources with no matching profile still emit a `none` entry at the same base URL.
///   * Two sources that share a base URL must be credential-identical;
///     a `none` entry gives way to credentials at the same base URL.
@DomainService
public class WorkflowAuthHeaderResolver {

    private static final Logger log = NodeLoggerFactory.getLogger(WorkflowAuthHeaderResolver.class);

    /**
     * Decrypts the stored credential blob into JSON text.
     */
    private final CredentialEncryptor credentialEncryptor;
    /**
     * Parses the decrypted JSON into the matching AuthProfileCredentials subtype.
     */
    private final ObjectMapper objectMapper;

    public WorkflowAuthHeaderResolver(CredentialEncryptor credentialEncryptor, ObjectMapper objectMapper) {
        this.credentialEncryptor = credentialEncryptor;
        this.objectMapper = objectMapper;
    }

    public List<WorkflowBackendAuth> resolveBackendAuth(
        List<WorkflowSourceAuth> sourceAuth,
        List<WorkflowSourceDocument> sources,
        Map<UUID, AuthProfile> profilesById
    ) {
        // Insertion order keeps the output in the order base URLs are first seen among the
        // sources.
        Map<String, WorkflowBackendAuth> byBaseUrl = new LinkedHashMap<>();
        // Holds only source names that actually resolved to a profile, for the orphan check below.
        HashSet<String> matchedSourceRefs = new HashSet<>();
        for (WorkflowSourceDocument source : sources) {
            String backendBase = normalizeBaseUrl(source.gatewayBaseUrl());
            AuthProfile profile = resolveProfile(source.sourceRef(), sourceAuth, profilesById);
            if (profile != null) {
                matchedSourceRefs.add(source.sourceRef());
            }
            // A source without a profile still claims its base URL with a none entry, so later
            // credentials at that URL can replace it.
            WorkflowBackendAuth next = profile == null
                ? WorkflowBackendAuth.none(backendBase)
                : toBackendAuth(backendBase, profile);
            mergeByBaseUrl(byBaseUrl, next);
        }
        // Entries referencing a source that is not in the bundle would otherwise be
        // ignored silently here, so they are rejected.
        validateNoOrphanedSourceAuth(sourceAuth, matchedSourceRefs);
        return List.copyOf(byBaseUrl.values());
    }

    /**
     * The request headers a run sends to each backend base URL, from {@link #resolveBackendAuth}. Client-credentials
     * backends need a token fetched first, which this run does not do, so they are refused.
     */
    public Map<String, Map<String, String>> resolveByGatewayBaseUrl(
        List<WorkflowSourceAuth> sourceAuth,
        List<WorkflowSourceDocument> sources,
        Map<UUID, AuthProfile> profilesById
    ) {
        Map<String, Map<String, String>> byBaseUrl = new LinkedHashMap<>();
        for (WorkflowBackendAuth auth : resolveBackendAuth(sourceAuth, sources, profilesById)) {
            // For basic auth, username "u" and password "p" encode "u:p" as UTF-8 and give "Basic
            // dTpw".
            byBaseUrl.put(auth.baseUrl(), switch (auth.type()) {
                case "bearer" -> Map.of("Authorization", "Bearer " + auth.token());
                // The api-key header name comes from the stored credential, not from a fixed
                // header.
                case "api-key" -> Map.of(auth.apiKeyHeader(), auth.apiKey());
                case "basic" -> Map.of("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString((auth.username() + ":" + auth.password()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                case "none" -> Map.of();
                default -> throw new ValidationDomainException("Backend " + auth.baseUrl() + " uses " + auth.type() + " credentials, which a run cannot send");
            });
        }
        return byBaseUrl;
    }

    /**
     * Throws for the first entry that names a profile but whose source never matched; entries with
     * a null profile id are not checked.
     */
    private static void validateNoOrphanedSourceAuth(
        List<WorkflowSourceAuth> sourceAuth, Set<String> matchedSourceRefs
    ) {
        if (sourceAuth == null) {
            return;
        }
        for (WorkflowSourceAuth entry : sourceAuth) {
            if (entry.authProfileId() != null && !matchedSourceRefs.contains(entry.sourceRef())) {
                throw new ValidationDomainException(
                    "sourceAuth entry references unknown source '" + entry.sourceRef()
                        + "' — credentials would be silently ignored"
                );
            }
        }
    }

    /**
     * Merge cases at one base URL: the first entry is stored; an equal entry is ignored; none is
     * replaced by credentials; a none after credentials is ignored; two different credentials
     * throw. For example, bearer A then bearer A passes, but bearer A then basic B fails.
     */
    private static void mergeByBaseUrl(Map<String, WorkflowBackendAuth> byBaseUrl, WorkflowBackendAuth next) {
        WorkflowBackendAuth existing = byBaseUrl.get(next.baseUrl());
        if (existing == null) {
            byBaseUrl.put(next.baseUrl(), next);
            return;
        }
        // Same base URL, same credentials → idempotent reference.
        if (sameCredentials(existing, next)) {
            return;
        }
        // Same base URL, none → with-credentials: real credentials win.
        if ("none".equals(existing.type()) && !"none".equals(next.type())) {
            byBaseUrl.put(next.baseUrl(), next);
            return;
        }
        if ("none".equals(next.type())) {
            return;
        }
        throw new ValidationDomainException(
            "Conflicting credentials for the same backend base URL: " + next.baseUrl()
        );
    }

    private static boolean sameCredentials(WorkflowBackendAuth a, WorkflowBackendAuth b) {
        // Relies on WorkflowBackendAuth.equals, so every field, not just the type, must match.
        return a.equals(b);
    }

    /**
     * The profile's strategy and the decrypted credential subtype must agree; a BEARER profile
     * holding basic credentials throws instead of being converted.
     */
    private WorkflowBackendAuth toBackendAuth(String backendBase, AuthProfile profile) {
        AuthProfileCredentials credentials = decrypt(profile);
        return switch (profile.strategy()) {
            case BEARER -> {
                if (credentials instanceof AuthProfileCredentials.Bearer bearer) {
                    yield WorkflowBackendAuth.bearer(backendBase, bearer.token());
                }
                throw new ValidationDomainException("Bearer strategy requires bearer credentials");
            }
            case API_KEY -> {
                if (credentials instanceof AuthProfileCredentials.ApiKey apiKey) {
                    yield WorkflowBackendAuth.apiKey(backendBase, apiKey.headerName(), apiKey.value());
                }
                throw new ValidationDomainException("API key strategy requires api-key credentials");
            }
            // Client-credentials entries carry token endpoint details but no token;
            // resolveByGatewayBaseUrl refuses them.
            case OAUTH2 -> {
                if (credentials instanceof AuthProfileCredentials.OAuth2ClientCredentials oauth) {
                    yield WorkflowBackendAuth.clientCredentials(
                        backendBase,
                        oauth.tokenUrl(),
                        oauth.clientId(),
                        oauth.clientSecret(),
                        oauth.scopes(),
                        oauth.audience()
                    );
                }
                throw new ValidationDomainException("OAuth2 strategy requires oauth2 credentials");
            }
            case BASIC -> {
                if (credentials instanceof AuthProfileCredentials.Basic basic) {
                    yield WorkflowBackendAuth.basic(backendBase, basic.username(), basic.password());
                }
                throw new ValidationDomainException("Basic strategy requires basic credentials");
            }
            // Service-account profiles are refused whatever their credentials contain.
            case SERVICE_ACCOUNT ->
                throw new ValidationDomainException(
                    "A service-account credential cannot authenticate a workflow tool");
        };
    }

    /**
     * Returns the profile from the first entry whose sourceRef matches and whose profile id is
     * set, so later entries for the same source are not consulted; no matching entry gives null.
     */
    private AuthProfile resolveProfile(String sourceRef, List<WorkflowSourceAuth> sourceAuth, Map<UUID, AuthProfile> profilesById) {
        if (sourceAuth == null) {
            return null;
        }
        for (WorkflowSourceAuth entry : sourceAuth) {
            if (!sourceRef.equals(entry.sourceRef()) || entry.authProfileId() == null) {
                continue;
            }
            AuthProfile profile = profilesById.get(entry.authProfileId());
            // A referenced id absent from the preloaded map fails the run instead of falling back
            // to no auth.
            if (profile == null) {
                log.warn("Workflow tool references a credential that no longer exists: authProfileId={}", entry.authProfileId());
                throw new ValidationDomainException("A credential this workflow tool uses no longer exists");
            }
            return profile;
        }
        return null;
    }

    private AuthProfileCredentials decrypt(AuthProfile profile) {
        try {
            String json = credentialEncryptor.decrypt(profile.encryptedCredentials());
            return objectMapper.readValue(json, AuthProfileCredentials.class);
        } catch (JsonProcessingException e) {
            log.warn("Unable to read auth profile credentials for profile={}", profile.id(), e);
            throw new ValidationDomainException("Unable to read the stored credential");
        } catch (RuntimeException e) {
            log.warn("Unable to decrypt auth profile credentials for profile={}", profile.id(), e);
            throw new ValidationDomainException("Unable to decrypt the stored credential");
        }
    }

    public static String normalizeBaseUrl(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
