package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialIncompatibleException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialMissingException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialServiceMismatchException;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderService;
import com.mineza.gamma.module.aim.core.provider.model.ProviderServiceCombination;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderServiceCatalogPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The vendor services a provider can be connected to and a credential bound
 * to: the built-in ones first, then the catalogue's, each with the connection
 * types and credential strategies it accepts.
 */
@DomainService
@RequiredArgsConstructor
public class ProviderServices {

    private static final Logger log = NodeLoggerFactory.getLogger(ProviderServices.class);

    /**
     * Built-in service ids; a catalogue entry with one of these ids is never listed.
     */
    public static final String CUSTOM = "custom";
    public static final String AZURE_FOUNDRY = "azure-foundry";
    public static final String GEMINI_ENTERPRISE_AGENT_PLATFORM = "gemini-enterprise-agent-platform";

    /**
     * Maps a catalogue request format to the connection type it is spoken
     * with; a format absent here leaves the service unconnectable.
     */
    private static final Map<String, String> CONNECTION_TYPE_BY_REQUEST_FORMAT = Map.of(
            "OPEN_AI", "openai-compatible",
            "OPEN_AI_COMPATIBLE", "openai-compatible",
            "ANTHROPIC", "anthropic",
            "GEMINI", "gemini");

    /** Known formats that are never connectable; they are not warned about. */
    static final Set<String> UNCONNECTABLE_REQUEST_FORMATS = Set.of("BEDROCK", "VERTEX_AI");

    /**
     * The built-in services: custom speaks openai-compatible with any strategy
     * but a service account; Azure Foundry and the Gemini Enterprise Agent
     * Platform (vertex-ai) accept what their connection type's policy accepts.
     */
    private static final List<ProviderService> BUILT_IN = List.of(
            new ProviderService(CUSTOM, "openai-compatible",
                    EnumSet.complementOf(EnumSet.of(AuthProfileStrategy.SERVICE_ACCOUNT))),
            new ProviderService(AZURE_FOUNDRY, AZURE_FOUNDRY,
                    ProviderCredentialPolicy.acceptedStrategies(AZURE_FOUNDRY)),
            new ProviderService(GEMINI_ENTERPRISE_AGENT_PLATFORM, "vertex-ai",
                    ProviderCredentialPolicy.acceptedStrategies("vertex-ai")));

    /**
     * Further connection types a service may be spoken with: custom also
     * speaks anthropic and gemini, with an API key.
     */
    private static final Map<String, List<ProviderServiceCombination>> OTHER_PROTOCOLS = Map.of(CUSTOM, List.of(
            new ProviderServiceCombination("anthropic", Set.of(
                    AuthProfileStrategy.API_KEY)),
            new ProviderServiceCombination("gemini", Set.of(
                    AuthProfileStrategy.API_KEY))));

    private final ProviderServiceCatalogPort catalog;

    /** One entry per service id and request format, so a drifting catalogue warns once. */
    private final Set<String> warnedUnmapped = ConcurrentHashMap.newKeySet();

    /**
     * The list is rebuilt from the catalogue on every call, and find goes through it, so each
     * lookup queries the catalogue.
     */
    public List<ProviderService> list() {
        var services = new ArrayList<ProviderService>();
        BUILT_IN.forEach(builtIn -> services.add(withCombinations(builtIn)));
        for (var entry : catalog.services()) {
            // A catalogue service whose id collides with a built-in is skipped.
            if (BUILT_IN.stream().noneMatch(builtIn -> builtIn.id().equals(entry.id()))) {
                services.add(withCombinations(resolve(entry)));
            }
        }
        return List.copyOf(services);
    }

    /**
     * The combinations a service accepts: its own connection type, with the
     * strategies both the policy and the service accept, then any other
     * protocols it speaks. A service without a connection type has none.
     */
    private static ProviderService withCombinations(ProviderService service) {
        // A service with no connection type keeps its accepted strategies but gets an empty
        // combination list.
        if (service.connectionType() == null) {
            return new ProviderService(
                    service.id(), null, service.acceptedStrategies(), List.of());
        }
        // Starts from what the connection type's policy accepts and is narrowed to what the
        // service states. For custom, that is every policy strategy except SERVICE_ACCOUNT.
        var own = EnumSet.noneOf(AuthProfileStrategy.class);
        own.addAll(ProviderCredentialPolicy.acceptedStrategies(service.connectionType()));
        own.retainAll(service.acceptedStrategies()); // built ins may state a subset of what the policy accepts
        var combinations = new ArrayList<ProviderServiceCombination>();
        combinations.add(new ProviderServiceCombination(service.connectionType(), own));
        // Other protocols keep their fixed strategy sets and are not intersected with any policy.
        combinations.addAll(OTHER_PROTOCOLS.getOrDefault(service.id(), List.of()));
        return new ProviderService(
                service.id(), service.connectionType(), service.acceptedStrategies(), combinations);
    }

    /**
     * Checks that the service a credential is bound to can be spoken with the
     * connection's type, and that the credential's strategy fits that
     * combination. A credential bound to no service, or to one no longer
     * known, passes.
     */
    public void requireCompatibleBinding(AuthProfileRef credential, ProviderConnection connection) {
        String bound = credential.serviceId();
        if (bound == null) {
            return; // the credential is not bound to a service
        }
        Optional<ProviderService> service = find(bound);
        if (service.isEmpty()) {
            return; // no longer known: admitted
        }
        // The combination is looked up by the connection's service type, not by the bound
        // service's id.
        var combination = service.get().combination(connection.serviceType());
        if (combination.isEmpty()) {
            throw new ProviderCredentialServiceMismatchException(credential.id(), bound, connection.serviceType());
        }
        // A strategy must be accepted by that specific combination; being accepted by the service
        // overall is not enough.
        if (!combination.get().acceptedStrategies().contains(credential.strategy())) {
            throw new ProviderCredentialIncompatibleException(credential.strategy(), connection,
                    combination.get().acceptedStrategies());
        }
    }

    /**
     * A connection is custom when it names no vendor and its host is neither
     * a Vertex AI host nor a catalogue service's default host or a subdomain
     * of it.
     */
    public boolean isCustom(ProviderConnection connection) {
        // A connection that names its vendor is never custom, whatever its host.
        if (connection.namesItsVendor()) {
            return false;
        }
        String host = ProviderConnections.hostOf(connection.targetUri());
        if (isVertexAiHost(host)) {
            // The global endpoint and every `{region}-aiplatform.googleapis.com` endpoint.
            return false;
        }
        // Every catalogue entry counts, including unconnectable ones, so a host under any
        // catalogue default host is not custom.
        return catalog.services().stream()
                .noneMatch(entry -> ProviderConnections.isSameOrSubdomain(host, ProviderConnections.hostOf(entry.defaultBaseUrl())));
    }

    private static boolean isVertexAiHost(String host) {
        String global = "aiplatform.googleapis.com";
        // Matches the global host and its subdomains, and any host ending in
        // "-aiplatform.googleapis.com", such as "europe-west4-aiplatform.googleapis.com".
        return ProviderConnections.isSameOrSubdomain(host, global) || host.endsWith("-" + global);
    }

    /** A missing credential is accepted only for a custom provider. @param authProfileId credential to bind, or null when none is being bound */
    public void requireCredentialUnlessCustom(@Nullable UUID authProfileId, ProviderConnection connection) {
        // Throws only when no credential is given and the connection is not custom.
        if (authProfileId == null && !isCustom(connection)) {
            throw new ProviderCredentialMissingException();
        }
    }

    /**
     * The credential gate for an update: it is skipped when the request
     * attaches no credential and the target keeps the stored origin.
     */
    public void requireCredentialUnlessCustom(
            Provider stored, @Nullable UUID authProfileId, ProviderConnection connection) {
        // The gate is skipped only when nothing is being attached and the target's origin is
        // unchanged. Changing the origin re-runs the gate even without a new credential.
        boolean kept = !ProviderCredentialAttachment.isAttach(stored, authProfileId, connection)
                && ProviderConnections.originOf(stored.connection().targetUri())
                        .equals(ProviderConnections.originOf(connection.targetUri()));
        if (!kept) {
            requireCredentialUnlessCustom(authProfileId, connection);
        }
    }

    public Optional<ProviderService> find(String id) {
        // The first match wins; built-ins are listed first.
        return list().stream().filter(service -> service.id().equals(id)).findFirst();
    }

    private ProviderService resolve(ProviderServiceCatalogPort.CatalogService entry) {
        // A null request format gives no connection type.
        String connectionType =
                entry.requestFormat() == null ? null : CONNECTION_TYPE_BY_REQUEST_FORMAT.get(entry.requestFormat());
        // Formats known to be unconnectable are not warned about. An unknown or null format is
        // warned about once per "id:format" pair for the life of this instance.
        if (connectionType == null
                && (entry.requestFormat() == null || !UNCONNECTABLE_REQUEST_FORMATS.contains(entry.requestFormat()))
                && warnedUnmapped.add(entry.id() + ":" + entry.requestFormat())) {
            log.warn(
                    "Catalogue service '{}' has request format '{}', which this module cannot map; it is listed"
                            + " as unconnectable",
                    entry.id(),
                    entry.requestFormat());
        }
        // An unmapped entry accepts no strategy, so no credential can match it.
        return new ProviderService(
                entry.id(),
                connectionType,
                connectionType == null
                        ? EnumSet.noneOf(AuthProfileStrategy.class)
                        : ProviderCredentialPolicy.acceptedStrategies(connectionType));
    }
}
