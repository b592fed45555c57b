/*
 * Turns a Kafka explorer connection into the bootstrap servers and security settings a client
 * needs, re-checking each referenced object against the caller on every call. resolve loads a
 * stored connection by id within the environment and checks read access on it. It falls back to
 * the cluster configuration when no connection id is given. resolveInline takes the target and
 * overlay directly from the request and skips the stored-connection lookup. Both hand off on the
 * target's type to a per-target resolver. Lookup failures go through notFoundOrTechnical, and
 * every rule violation is raised as a KafkaExplorerException carrying a TechnicalCode.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.ClusterConfigResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.TechnicalCode;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ClusterTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.DirectBrokerTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaServiceTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.NoneMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.OauthbearerMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.OauthbearerTokenMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.PlainMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.SaslMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.SaslSettings;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.UnsupportedMechanism;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.ApiExposedEntrypointDomainService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.ExposedEntrypoint;
import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.apim.core.cluster.crud_service.ClusterCrudService;
import io.gravitee.apim.core.cluster.model.Cluster;
import io.gravitee.apim.core.cluster.model.KafkaClusterConfiguration;
import io.gravitee.apim.core.cluster.model.KafkaClusterConnection;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.exception.PlanNotFoundException;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.subscription.crud_service.SubscriptionCrudService;
import io.gravitee.apim.core.subscription.model.SubscriptionEntity;
import io.gravitee.definition.model.cluster.ClusterType;
import io.gravitee.definition.model.cluster.SecurityProtocol;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.plugin.configurations.ssl.SslOptions;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.AbstractNotFoundException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Resolves a connection into an {@link ResolvedKafkaConnection} on demand, re-validating every
 * reference against the caller (exists + access).
 *
 * <p>A {@code ClusterTarget} reuses the cluster configuration — standalone uses its own
 * configuration, multi-connection picks the sub-connection named by {@code connectionCrossId}.
 * A {@code KafkaServiceTarget} is re-validated against the API→plan→subscription chain on every
 * request, and the api key is re-read on each call. JWT and OAUTH2 plans require a client-supplied
 * {@code OAUTHBEARER} or {@code OAUTHBEARER_TOKEN} mechanism; MTLS requires an SSL block carrying
 * the client key store. A {@code DirectBrokerTarget} is the literal broker configuration.</p>
 */
public class KafkaExplorerConnectionResolverImpl implements KafkaExplorerConnectionResolver {

    /**
     * {@code PlanSecurity.type} of the plans whose identity is a client-supplied token. Both
     * require an {@link OauthbearerMechanism} or {@link OauthbearerTokenMechanism} overlay.
     */
    private static final String TYPE_JWT = "JWT";

    /**
     * Matched against the output of planSecurityType, which upper-cases and turns '-' into '_', so
     * a stored "oauth2" also lands on this value.
     */
    private static final String TYPE_OAUTH2 = "OAUTH2";

    /** MTLS (mutual TLS) — authenticates with the client certificate carried in the SSL overlay. */
    private static final String TYPE_MTLS = "MTLS";

    /**
     * All collaborators come from the constructor and are never reassigned, so the resolver keeps
     * no per-request state between calls.
     */
    private final ClusterCrudService clusterCrudService;
    private final KafkaExplorerConnectionCrudService connectionCrudService;
    private final ApiCrudService apiCrudService;
    private final PlanCrudService planCrudService;
    private final SubscriptionCrudService subscriptionCrudService;
    private final ApiKeyQueryService apiKeyQueryService;
    private final ApiExposedEntrypointDomainService apiExposedEntrypointDomainService;
    private final PermissionService permissionService;
    private final ObjectMapper objectMapper;

    public KafkaExplorerConnectionResolverImpl(
        ClusterCrudService clusterCrudService,
        KafkaExplorerConnectionCrudService connectionCrudService,
        ApiCrudService apiCrudService,
        PlanCrudService planCrudService,
        SubscriptionCrudService subscriptionCrudService,
        ApiKeyQueryService apiKeyQueryService,
        ApiExposedEntrypointDomainService apiExposedEntrypointDomainService,
        PermissionService permissionService,
        ObjectMapper objectMapper
    ) {
        this.clusterCrudService = clusterCrudService;
        this.connectionCrudService = connectionCrudService;
        this.apiCrudService = apiCrudService;
        this.planCrudService = planCrudService;
        this.subscriptionCrudService = subscriptionCrudService;
        this.apiKeyQueryService = apiKeyQueryService;
        this.apiExposedEntrypointDomainService = apiExposedEntrypointDomainService;
        this.permissionService = permissionService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ResolvedKafkaConnection resolve(Input input) {
        // With no connection id only clusterId, environmentId and organizationId are used, and a
        // denied cluster read is reported as INVALID_PARAMETERS rather than NOT_FOUND.
        if (input.connectionId() == null || input.connectionId().isBlank()) {
            if (!canReadCluster(input.clusterId(), input.environmentId(), input.organizationId())) {
                throw error(TechnicalCode.INVALID_PARAMETERS, "Cluster [" + input.clusterId() + "] not found");
            }
            // No overlay applies on this path: the cluster's own configuration is returned as
            // ClusterConfigResolver builds it.
            return ClusterConfigResolver.resolve(clusterCrudService, objectMapper, input.clusterId(), input.environmentId());
        }

        // The lookup is scoped to the caller's environment, so a connection stored in another
        // environment surfaces as NOT_FOUND just like a missing one.
        KafkaExplorerConnection connection = connectionCrudService
            .findByIdAndEnvironmentId(input.connectionId(), input.environmentId())
            .orElseThrow(() -> error(TechnicalCode.NOT_FOUND, "Connection [" + input.connectionId() + "] not found"));

        // The persisted record's permission is re-checked on every use.
        var permissionContext = new ExecutionContext(input.organizationId(), input.environmentId());

        // Permission is checked on the stored record's id after it has been found, so a denied
        // caller and a missing record both end in the same NOT_FOUND.
        if (
            !permissionService.hasPermission(
                permissionContext,
                RolePermission.EXPLORER_CONFIGURATION,
                connection.id(),
                RolePermissionAction.READ
            )
        ) {
            // Reported as not found so that existence does not leak.
            throw error(TechnicalCode.NOT_FOUND, "Connection [" + input.connectionId() + "] not found");
        }

        // Done before the target switch so that every target type, including a direct broker,
        // refuses an UNSUPPORTED mechanism with the same error.
        rejectUnsupportedOverlay(connection.security());

        // Exhaustive over the target sub-records: a new target type breaks the build here.
        return switch (connection.target()) {
            // A pattern switch with no case null would throw NullPointerException on a null
            // target; this turns that case into INVALID_PARAMETERS instead.
            case null -> throw error(TechnicalCode.INVALID_PARAMETERS, "Connection [" + connection.id() + "] has no target");
            case ClusterTarget target -> resolveClusterTarget(
                target,
                connection.security(),
                input.environmentId(),
                input.organizationId()
            );
            // The whole input is passed on, but the service path reads only its environment and
            // organization ids.
            case KafkaServiceTarget target -> resolveKafkaServiceTarget(target, connection.security(), input);
            case DirectBrokerTarget target -> resolveDirectBrokerTarget(target, connection.security());
        };
    }

    @Override
    public ResolvedKafkaConnection resolveInline(InlineInput input) {
        // Inline input has no stored record, so there is no EXPLORER_CONFIGURATION check; the
        // per-target permission checks are the only access control here.
        rejectUnsupportedOverlay(input.security());
        return switch (input.target()) {
            case null -> throw error(TechnicalCode.INVALID_PARAMETERS, "target is required");
            case ClusterTarget target -> resolveClusterTarget(target, input.security(), input.environmentId(), input.organizationId());
            case KafkaServiceTarget target -> resolveKafkaServiceTarget(
                target,
                input.security(),
                new Input(null, null, input.environmentId(), input.organizationId())
            );
            case DirectBrokerTarget target -> resolveDirectBrokerTarget(target, input.security());
        };
    }

    /**
     * A literal broker config: the broker(s) as given. With no overlay it is plaintext; with an
     * overlay the caller brings the security settings. A blank {@code bootstrapServers} is rejected.
     */
    private ResolvedKafkaConnection resolveDirectBrokerTarget(DirectBrokerTarget target, ConnectionSecurity overlay) {
        // Null and whitespace-only strings are both refused, so a resolved direct connection
        // always carries some server text.
        if (target.bootstrapServers() == null || target.bootstrapServers().isBlank()) {
            throw error(TechnicalCode.INVALID_PARAMETERS, "Direct broker target has no bootstrap servers");
        }
        // Without an overlay the result is PLAINTEXT with no SASL and no SSL; with one, the
        // overlay is used whole, with no merging.
        ConnectionSecurity security = overlay != null ? overlay : new ConnectionSecurity(SecurityProtocol.PLAINTEXT, null, null);
        return new ResolvedKafkaConnection(target.bootstrapServers(), security);
    }

    private ResolvedKafkaConnection resolveClusterTarget(
        ClusterTarget target,
        ConnectionSecurity overlay,
        String environmentId,
        String organizationId
    ) {
        // The cluster is re-checked and re-read (environmentId-scoped) on every resolve.
        if (!canReadCluster(target.clusterId(), environmentId, organizationId)) {
            // The permission check runs before the read, so a denied caller gets the same
            // NOT_FOUND as a missing cluster whether or not the cluster exists.
            throw error(TechnicalCode.NOT_FOUND, "Cluster [" + target.clusterId() + "] referenced by the connection not found");
        }
        Cluster cluster;
        try {
            // Any exception from the lookup is sorted by notFoundOrTechnical into NOT_FOUND or
            // CONNECTION_FAILED.
            cluster = clusterCrudService.findByIdAndEnvironmentId(target.clusterId(), environmentId);
        } catch (Exception cause) {
            throw notFoundOrTechnical(cause, "Cluster [" + target.clusterId() + "] referenced by the connection not found");
        }
        ResolvedKafkaConnection base = baseClusterConfig(cluster, target);
        // An overlay replaces the cluster's whole security block; only the bootstrap servers are
        // kept from the base, e.g. a SASL_SSL cluster with a PLAINTEXT overlay resolves to
        // PLAINTEXT.
        return overlay == null ? base : new ResolvedKafkaConnection(base.bootstrapServers(), overlay);
    }

    private ResolvedKafkaConnection baseClusterConfig(Cluster cluster, ClusterTarget target) {
        // Exhaustive over ClusterType: a new type breaks the build here until it is handled.
        return switch (cluster.getType() == null ? ClusterType.KAFKA_CLUSTER_STANDALONE : cluster.getType()) {
            case KAFKA_CLUSTER_STANDALONE -> {
                // A standalone cluster has a single configuration, so a sub-connection selector is
                // an error rather than being ignored.
                if (target.connectionCrossId() != null && !target.connectionCrossId().isBlank()) {
                    throw error(TechnicalCode.INVALID_PARAMETERS, "connectionCrossId does not apply to a standalone cluster");
                }
                yield ResolvedKafkaConnection.from(cluster.getKafkaClusterStandaloneConfiguration(objectMapper));
            }
            case KAFKA_CLUSTER -> {
                // Each multi-connection cluster holds several sub-connections, so one must be
                // named; a blank crossId counts as none.
                if (target.connectionCrossId() == null || target.connectionCrossId().isBlank()) {
                    throw error(TechnicalCode.INVALID_PARAMETERS, "connectionCrossId is required for a multi-connection cluster");
                }
                KafkaClusterConfiguration conf = cluster.getKafkaClusterConfiguration(objectMapper);
                if (conf == null || conf.connections() == null) {
                    throw error(TechnicalCode.INVALID_PARAMETERS, "Cluster [" + cluster.getId() + "] has no connections configured");
                }
                // Picks the first sub-connection whose crossId equals the requested one exactly
                // (case-sensitive); if two share a crossId, the earlier one in the list wins.
                KafkaClusterConnection sub = conf
                    .connections()
                    .stream()
                    .filter(c -> target.connectionCrossId().equals(c.crossId()))
                    .findFirst()
                    .orElseThrow(() ->
                        error(
                            TechnicalCode.NOT_FOUND,
                            "Connection [" + target.connectionCrossId() + "] not found in cluster [" + cluster.getId() + "]"
                        )
                    );
                yield new ResolvedKafkaConnection(sub.bootstrapServers(), ConnectionSecurity.from(sub.security()));
            }
            // Virtual clusters fail fast with INVALID_PARAMETERS; they never reach a configuration
            // read.
            case KAFKA_VIRTUAL_CLUSTER -> throw error(
                TechnicalCode.INVALID_PARAMETERS,
                "Virtual clusters are not supported by the Kafka explorer"
            );
        };
    }

    private ResolvedKafkaConnection resolveKafkaServiceTarget(KafkaServiceTarget target, ConnectionSecurity overlay, Input input) {
        // A lookup failure comes back as NOT_FOUND or CONNECTION_FAILED through
        // notFoundOrTechnical.
        Api api = api(target.apiId());
        // A foreign environment is reported as not found.
        if (!api.belongsToEnvironment(input.environmentId())) {
            throw error(TechnicalCode.NOT_FOUND, "API [" + target.apiId() + "] not found");
        }
        // Only native APIs pass; any other API is refused before the permission check.
        if (!api.isNative()) {
            throw error(TechnicalCode.INVALID_PARAMETERS, "API [" + target.apiId() + "] is not a Kafka native API");
        }
        var executionContext = new ExecutionContext(input.organizationId(), input.environmentId());
        // Once the API is known to be in the caller's environment, a missing API read right is
        // reported as FORBIDDEN rather than hidden as NOT_FOUND.
        if (
            !permissionService.hasPermission(executionContext, RolePermission.API_DEFINITION, target.apiId(), RolePermissionAction.READ)
        ) {
            throw error(TechnicalCode.FORBIDDEN, "You are not allowed to access API [" + target.apiId() + "]");
        }

        // The API→plan→subscription chain, re-validated on every request.
        Plan plan = plan(target.planId());
        // planApiId prefers the plan's API reference id over getApiId, so a plan attached to
        // another API is refused even when the plan id exists.
        if (!target.apiId().equals(planApiId(plan))) {
            throw error(TechnicalCode.INVALID_PARAMETERS, "Plan [" + target.planId() + "] does not belong to API [" + target.apiId() + "]");
        }
        // Resolved before the subscription branch because it both decides whether a subscription
        // is optional and picks the security mapping later.
        String planType = planSecurityType(plan);
        // A null or blank subscription id means "no subscription"; only a KEY_LESS plan accepts
        // that.
        boolean hasSubscription = target.subscriptionId() != null && !target.subscriptionId().isBlank();
        if (hasSubscription) {
            // Either an API member or an application member may read the subscription.
            SubscriptionEntity subscription = subscription(target.subscriptionId());
            // Access is checked before the subscription's fields are compared, so the mismatch and
            // not-accepted errors below reach only callers who may read it.
            if (
                !permissionService.hasPermission(
                    executionContext,
                    RolePermission.API_SUBSCRIPTION,
                    subscription.getApiId(),
                    RolePermissionAction.READ
                ) &&
                !permissionService.hasPermission(
                    executionContext,
                    RolePermission.APPLICATION_SUBSCRIPTION,
                    subscription.getApplicationId(),
                    RolePermissionAction.READ
                )
            ) {
                // Reported as not found so that existence does not leak to an unauthorized caller.
                throw error(TechnicalCode.NOT_FOUND, "Subscription [" + target.subscriptionId() + "] not found");
            }
            // All three must match: the API and plan of the target and the caller's environment;
            // any one mismatch rejects the subscription.
            if (
                !target.apiId().equals(subscription.getApiId()) ||
                !target.planId().equals(subscription.getPlanId()) ||
                !input.environmentId().equals(subscription.getEnvironmentId())
            ) {
                throw error(
                    TechnicalCode.INVALID_PARAMETERS,
                    "Subscription [" + target.subscriptionId() + "] does not match the connection's API and plan"
                );
            }
            // Only an accepted subscription is usable.
            if (!subscription.isAccepted()) {
                throw error(TechnicalCode.INVALID_PARAMETERS, "Subscription [" + target.subscriptionId() + "] is not accepted");
            }
        } else if (!"KEY_LESS".equals(planType)) {
            // Every non-keyless plan requires a subscription.
            throw error(TechnicalCode.INVALID_PARAMETERS, "A [" + planType + "] plan requires a subscription");
        }

        // Computed before the security mapping, so an API with no entrypoint fails with
        // CONNECTION_FAILED before any overlay rule is checked.
        String bootstrapServers = bootstrapServers(api, input);

        ConnectionSecurity security = kafkaServiceSecurity(planType, target, overlay);

        return new ResolvedKafkaConnection(bootstrapServers, security);
    }

    /**
     * Maps a plan-backed target to Kafka security settings: {@code KEY_LESS} → no SASL mechanism,
     * the overlay protocol (SASL_* rejected, absent ⇒ SSL); {@code API_KEY} → SASL PLAIN with the
     * active api key re-read now as password and its md5 as username; {@code JWT} and
     * {@code OAUTH2} → the overlay's {@code OAUTHBEARER} or {@code OAUTHBEARER_TOKEN} mechanism;
     * SASL plans use SASL_SSL or SASL_PLAINTEXT (absent ⇒ SASL_SSL). {@code MTLS} → SSL with the
     * overlay's key store.
     */
    private ConnectionSecurity kafkaServiceSecurity(String planType, KafkaServiceTarget target, ConnectionSecurity overlay) {
        // A missing overlay and an overlay without a mechanism both give null here, which the plan
        // rules below treat alike.
        SaslMechanism overlayMechanism = overlay == null ? null : overlay.mechanism();
        return switch (planType) {
            case "KEY_LESS" -> {
                rejectOverlayMechanism(planType, overlayMechanism);
                // Example: no overlay resolves to SSL with no SASL and no SSL options; an overlay
                // with protocol PLAINTEXT keeps PLAINTEXT and its SSL block.
                yield new ConnectionSecurity(nonSaslProtocol(planType, overlay, SecurityProtocol.SSL), null, ssl(overlay));
            }
            case "API_KEY" -> {
                rejectOverlayMechanism(planType, overlayMechanism);
                // The subscription id is non-blank here: a non-KEY_LESS plan without one was
                // already rejected in resolveKafkaServiceTarget.
                ApiKeyEntity apiKey = activeApiKey(target.subscriptionId());
                // The username is the lowercase 32-character hex MD5 of the key and the password
                // is the key itself, both taken from the key read on this call.
                yield new ConnectionSecurity(
                    saslProtocol(planType, overlay),
                    new SaslSettings(new PlainMechanism(md5Hex(apiKey.getKey()), apiKey.getKey())),
                    ssl(overlay)
                );
            }
            case TYPE_JWT, TYPE_OAUTH2 -> {
                // A null mechanism or a NoneMechanism fails this check, so these plans always
                // carry a client-supplied bearer mechanism, passed on unchanged.
                if (
                    !(overlayMechanism instanceof OauthbearerMechanism) && !(overlayMechanism instanceof OauthbearerTokenMechanism)
                ) throw error(
                    TechnicalCode.INVALID_PARAMETERS,
                    "A " + planType + " plan requires an OAUTHBEARER or OAUTHBEARER_TOKEN security overlay"
                );
                yield new ConnectionSecurity(saslProtocol(planType, overlay), new SaslSettings(overlayMechanism), ssl(overlay));
            }
            case TYPE_MTLS -> {
                rejectOverlayMechanism(planType, overlayMechanism);
                // Only the overlay's SSL options supply the client certificate; without a key
                // store there is nothing to authenticate with.
                if (overlay == null || overlay.ssl() == null || overlay.ssl().getKeyStore() == null) {
                    throw error(
                        TechnicalCode.INVALID_PARAMETERS,
                        "An MTLS plan requires a keystore in the security overlay (the private key never transits through APIM)"
                    );
                }
                // The protocol defaults to SSL; PLAINTEXT or either SASL protocol is refused, and
                // the result carries no SASL settings.
                SecurityProtocol protocol = protocolOrDefault(overlay, SecurityProtocol.SSL);
                if (protocol != SecurityProtocol.SSL) throw error(
                    TechnicalCode.INVALID_PARAMETERS,
                    "An MTLS plan authenticates over SSL: the overlay protocol must be SSL"
                );
                yield new ConnectionSecurity(SecurityProtocol.SSL, null, overlay.ssl());
            }
            // Any other normalized type, for example an unknown plan kind, is rejected rather than
            // falling back to a default.
            default -> throw error(TechnicalCode.INVALID_PARAMETERS, "Unsupported plan security type [" + planType + "]");
        };
    }

    /** Protocol for SASL-authenticated plans: a SASL_* protocol is required, absent ⇒ SASL_SSL. */
    private SecurityProtocol saslProtocol(String planType, ConnectionSecurity overlay) {
        // Example: no overlay or no protocol gives SASL_SSL; SASL_PLAINTEXT is kept; PLAINTEXT or
        // SSL throws.
        SecurityProtocol protocol = protocolOrDefault(overlay, SecurityProtocol.SASL_SSL);
        if (protocol != SecurityProtocol.SASL_SSL && protocol != SecurityProtocol.SASL_PLAINTEXT) throw error(
            TechnicalCode.INVALID_PARAMETERS,
            "A " + planType + " plan authenticates over SASL: the overlay protocol must be SASL_SSL or SASL_PLAINTEXT"
        );
        return protocol;
    }

    /** Protocol for plans without SASL (KEY_LESS): SASL_* rejected, absent ⇒ defaultTo. */
    private SecurityProtocol nonSaslProtocol(String planType, ConnectionSecurity overlay, SecurityProtocol defaultTo) {
        // Unlike saslProtocol, PLAINTEXT and SSL both pass here; only the two SASL protocols are
        // refused.
        SecurityProtocol protocol = protocolOrDefault(overlay, defaultTo);
        if (protocol == SecurityProtocol.SASL_SSL || protocol == SecurityProtocol.SASL_PLAINTEXT) throw error(
            TechnicalCode.INVALID_PARAMETERS,
            "A " + planType + " plan does not use SASL: the overlay protocol must be PLAINTEXT or SSL"
        );
        return protocol;
    }

    /** The API's bootstrap servers: its non-blank exposed entrypoints, comma-joined. */
    private String bootstrapServers(Api api, Input input) {
        List<ExposedEntrypoint> entrypoints = apiExposedEntrypointDomainService.get(
            input.organizationId(),
            input.environmentId(),
            api
        );
        // Example: entrypoint values ["b1:9092", null, " ", "b2:9093"] give "b1:9092,b2:9093"; a
        // null list or only blanks give "" and the check below throws.
        String bootstrapServers = entrypoints == null
            ? ""
            : entrypoints
                  .stream()
                  .map(ExposedEntrypoint::value)
                  .filter(v -> v != null && !v.isBlank())
                  .collect(Collectors.joining(","));
        if (bootstrapServers.isEmpty()) {
            throw error(TechnicalCode.CONNECTION_FAILED, "API [" + api.getId() + "] exposes no Kafka entrypoint");
        }
        return bootstrapServers;
    }

    /** The subscription's most recent active api key (not revoked/paused/expired), re-read on every call. */
    private ApiKeyEntity activeApiKey(String subscriptionId) {
        // Revoked, paused and expired keys are dropped first; of the rest, the one with the latest
        // createdAt wins, and nullsFirst makes an undated key lose to any dated one.
        return apiKeyQueryService
            .findBySubscription(subscriptionId)
            .filter(apiKey -> !apiKey.isRevoked() && !apiKey.isPaused() && !apiKey.isExpired())
            .max(Comparator.comparing(ApiKeyEntity::getCreatedAt, Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElseThrow(() -> error(TechnicalCode.INVALID_PARAMETERS, "No active API key on subscription [" + subscriptionId + "]"));
    }

    private boolean canReadCluster(String clusterId, String environmentId, String organizationId) {
        // Shared by the no-connection fallback and the cluster target path; it checks
        // CLUSTER_DEFINITION read access in the caller's organization and environment.
        return permissionService.hasPermission(
            new ExecutionContext(organizationId, environmentId),
            RolePermission.CLUSTER_DEFINITION,
            clusterId,
            RolePermissionAction.READ
        );
    }

    /** Rejects an overlay whose SASL mechanism is unsupported ({@code UNSUPPORTED}). */
    private void rejectUnsupportedOverlay(ConnectionSecurity overlay) {
        // Only UnsupportedMechanism is refused here; other mechanisms are left for the per-plan
        // rules in kafkaServiceSecurity.
        if (overlay != null && overlay.mechanism() instanceof UnsupportedMechanism unsupported) {
            throw error(
                TechnicalCode.INVALID_PARAMETERS,
                "The connection security overlay uses the unsupported SASL mechanism [" + unsupported.type() + "]"
            );
        }
    }

    private void rejectOverlayMechanism(String planType, SaslMechanism overlayMechanism) {
        // A NoneMechanism is treated the same as no mechanism, so an explicit "none" overlay is
        // accepted by plans that forbid SASL.
        if (overlayMechanism != null && !(overlayMechanism instanceof NoneMechanism)) {
            throw error(TechnicalCode.INVALID_PARAMETERS, "A " + planType + " plan does not accept a SASL mechanism in the security overlay");
        }
    }

    private SecurityProtocol protocolOrDefault(ConnectionSecurity overlay, SecurityProtocol defaultTo) {
        // A present overlay with a null protocol falls back to the default, the same as no overlay
        // at all.
        return overlay == null || overlay.protocol() == null ? defaultTo : overlay.protocol();
    }

    private SslOptions ssl(ConnectionSecurity overlay) {
        // The overlay's SSL options pass through as they are; no SSL options are ever built from
        // the plan or API.
        return overlay == null ? null : overlay.ssl();
    }

    private String planApiId(Plan plan) {
        // An API-referenced plan with a reference id uses that id; otherwise getApiId is used,
        // which may also be null.
        if (plan.getReferenceType() == GenericPlanEntity.ReferenceType.API && plan.getReferenceId() != null) {
            return plan.getReferenceId();
        }
        return plan.getApiId();
    }

    private String planSecurityType(Plan plan) {
        PlanSecurity security = plan.getPlanSecurity();
        if (security == null || security.getType() == null) {
            throw error(TechnicalCode.INVALID_PARAMETERS, "Plan [" + plan.getId() + "] has no security type");
        }
        // Locale.ROOT keeps upper-casing the same whatever the default locale is; example:
        // "key-less" becomes "KEY_LESS".
        return security.getType().toUpperCase(Locale.ROOT).replace('-', '_');
    }

    private Api api(String apiId) {
        try {
            // Catching Exception lets any failure of the lookup, not only not-found, be turned
            // into a KafkaExplorerException.
            return apiCrudService.get(apiId);
        } catch (Exception cause) {
            throw notFoundOrTechnical(cause, "API [" + apiId + "] not found");
        }
    }

    private Plan plan(String planId) {
        try {
            return planCrudService.getById(planId);
        } catch (Exception cause) {
            throw notFoundOrTechnical(cause, "Plan [" + planId + "] not found");
        }
    }

    private SubscriptionEntity subscription(String subscriptionId) {
        try {
            return subscriptionCrudService.get(subscriptionId);
        } catch (Exception cause) {
            throw notFoundOrTechnical(cause, "Subscription [" + subscriptionId + "] not found");
        }
    }

    /** Known "not found" types map to {@code NOT_FOUND}; everything else stays a technical failure. */
    private KafkaExplorerException notFoundOrTechnical(Exception cause, String notFoundMessage) {
        // Only these three exception types count as not found; the original exception is kept as
        // the cause in both branches.
        if (
            cause instanceof AbstractNotFoundException ||
            cause instanceof NotFoundDomainException ||
            cause instanceof PlanNotFoundException
        ) {
            return new KafkaExplorerException(notFoundMessage, TechnicalCode.NOT_FOUND, cause);
        }
        // The message stays generic while the cause keeps the underlying failure for the logs.
        return new KafkaExplorerException("Failed to resolve the connection target", TechnicalCode.CONNECTION_FAILED, cause);
    }

    private static String md5Hex(String value) {
        try {
            // The key is hashed as UTF-8 bytes and HexFormat.of() gives lowercase hex, two
            // characters per digest byte, so 32 in all.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException("MD5 unavailable", e);
        }
    }

    private static KafkaExplorerException error(TechnicalCode code, String message) {
        // Rule violations carry no cause, unlike the wrapped failures from notFoundOrTechnical.
        return new KafkaExplorerException(message, code);
    }
}
