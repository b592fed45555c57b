package com.mineza.gamma.authorization.core.endpoint.use_case;

import com.mineza.gamma.authorization.api.ApimShardingTagPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.endpoint.domain_service.AuthzEndpointLookupDomainService;
import com.mineza.gamma.authorization.core.endpoint.domain_service.AuthzEndpointWriteService;
import com.mineza.gamma.authorization.core.endpoint.exception.AuthzEndpointAlreadyExistsException;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzenWellKnownPath;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.api.model.Path;

import lombok.AllArgsConstructor;

/**
 * Creates an AuthZEN endpoint for a PDP.
 *
 * <ul>
 *   <li>the chosen listener path must not sit under the AuthZEN discovery well-known prefix —
 *       the endpoint serves its own discovery metadata there;
 *   <li>the PDP must not have an endpoint yet — one endpoint per PDP;
 *   <li>the PDP tag is registered through the sharding-tag port;
 *   <li>the backing API is created and started through the write service.
 * </ul>
 */
@UseCase
@AllArgsConstructor
public class CreateAuthzEndpointUseCase {

    private final AuthzEndpointLookupDomainService lookup;
    private final AuthzEndpointWriteService writeService;
    private final ApimShardingTagPort shardingTagPort;

    public record Input(AuthzCallerContext caller, String pdpId, String path, String name) {}

    public record Output(AuthzEndpoint endpoint) {}

    public Output execute(Input input) {
        // The check runs on the Path.sanitizePath result, while the raw input path is what is
        // passed to the API and returned.
        if (AuthzenWellKnownPath.isWellKnown(Path.sanitizePath(input.path()))) {
            throw new AuthzInvalidArgumentException(
                "path must not be under " +
                AuthzenWellKnownPath.PREFIX +
                ", where the endpoint serves its AuthZEN metadata"
            );
        }
        var caller = input.caller();

        var pdp = lookup.requirePdp(caller, input.pdpId());
        // Any endpoint already matching the PDP's target id and normalised tag counts as a
        // duplicate, whatever its path.
        if (!lookup.endpointsOf(caller, pdp).isEmpty()) {
            throw new AuthzEndpointAlreadyExistsException(caller.environmentId(), pdp.targetPdpId(), pdp.tag());
        }

        // Runs before the API is created and is not undone if the create or start fails.
        shardingTagPort.ensureTag(caller, pdp.tag());

        // A null or blank name falls back to one derived from the path, e.g. /api/v1/authzen/ops1
        // gives api-v1-authzen-ops1.
        var resolvedName = (input.name() == null || input.name().isBlank()) ? deriveName(input.path()) : input.name();
        var created = writeService.create(resolvedName, input.path(), pdp.targetPdpId(), pdp.tag(), caller);
        // The endpoint id is the backing API's id, which is what the delete use case passes to
        // deleteApi.
        return new Output(
            new AuthzEndpoint(created.apiId(), resolvedName, input.path(), pdp.targetPdpId(), pdp.tag(), created.wellKnownPath())
        );
    }

    /** Derives the API name from the listener path: leading/trailing {@code /} stripped, {@code /} to {@code -}. */
    private static String deriveName(String path) {
        // Inner repeated slashes each become a dash, so a//b gives a--b; a path of only slashes
        // gives an empty name.
        return path.replaceAll("^/+|/+$", "").replace('/', '-');
    }
}
