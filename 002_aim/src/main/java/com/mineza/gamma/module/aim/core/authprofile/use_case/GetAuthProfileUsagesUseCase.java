package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialConsumers;
import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialUsage;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.GatewayCredentialCopies;

import io.gravitee.apim.core.UseCase;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Lists which Gravitee consumers currently reference a credential, delegating to the registered
 * {@link CredentialConsumers} providers.
 *
 * <p>Also reports whether a gateway keeps a copy of the credential that this node cannot retract.
 */
@UseCase
public class GetAuthProfileUsagesUseCase {
    private static final Logger log = NodeLoggerFactory.getLogger(GetAuthProfileUsagesUseCase.class);
    private final AuthProfileRepository repository;
    private final CredentialConsumers consumers;
    private final AuthProfileGatewayPort gateway;
    private final GatewayCredentialCopies gatewayCopies;

    public GetAuthProfileUsagesUseCase(
        AuthProfileRepository repository,
        CredentialConsumers consumers,
        AuthProfileGatewayPort gateway,
        GatewayCredentialCopies gatewayCopies
    ) {
        this.repository = repository;
        this.consumers = consumers;
        this.gateway = gateway;
        this.gatewayCopies = gatewayCopies;
    }

    public record Input(String environmentId, UUID id) {}

    public record Output(List<CredentialUsage> usages, boolean gatewayKeepsLastCopy) {}

    /**
     * The credential must exist in the environment; an unknown id throws not-found rather than
     * returning an empty usage list.
     */
    public Output execute(Input input) {
        repository.findById(input.environmentId(), input.id()).orElseThrow(() -> new AuthProfileNotFoundException(input.id()));
        // Only a node without gateway sync can leave a copy behind.
        boolean gatewayKeepsLastCopy = !gateway.enabled() && gatewayKeepsLastCopy(input);
        return new Output(consumers.usages(input.environmentId(), input.id()), gatewayKeepsLastCopy);
    }

    /**
     * false means either no copy is held or the check failed. Only a RuntimeException is absorbed;
     * anything else still propagates.
     */
    private boolean gatewayKeepsLastCopy(Input input) {
        try {
            return gatewayCopies.held(input.environmentId(), input.id());
        } catch (RuntimeException e) {
            // The check is informative only: a failure must not block the read.
            log.warn(
                "[AIM] Could not check whether gateways hold a copy of credential '{}'; reporting none. Reason: {}",
                input.id(),
                e.getMessage(),
                e
            );
            // Reporting no copy keeps the usages list available even while the gateway cannot be
            // asked.
            return false;
        }
    }
}
