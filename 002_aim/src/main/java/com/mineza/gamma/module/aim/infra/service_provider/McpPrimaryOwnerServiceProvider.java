/*
 * Looks up the primary owner of an MCP proxy through ApiPrimaryOwnerDomainService and maps it to
 * McpProxyPrimaryOwner. A not-found exception and a null owner both become an empty Optional, so
 * callers never have to handle that exception.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPrimaryOwner;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPrimaryOwnerPort;

import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class McpPrimaryOwnerServiceProvider implements McpProxyPrimaryOwnerPort {

    private static final Logger log = NodeLoggerFactory.getLogger(McpPrimaryOwnerServiceProvider.class);

    private final ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService;

    @Override
    public Optional<McpProxyPrimaryOwner> findPrimaryOwner(String organizationId, String mcpProxyId) {
        try {
            // ofNullable is needed because toCore returns null when the domain service returns no
            // entity.
            return Optional.ofNullable(
                    toCore(apiPrimaryOwnerDomainService.getApiPrimaryOwner(organizationId, mcpProxyId))
            );
        } catch (ApiPrimaryOwnerNotFoundException e) {
            // A missing owner is a normal empty result here; only a debug line records it.
            log.debug("No primary owner found for MCP proxy {}", mcpProxyId);
            return Optional.empty();
        }
    }

    private static @Nullable McpProxyPrimaryOwner toCore(@Nullable PrimaryOwnerEntity entity) {
        if (entity == null) return null;
        // The owner type is kept as the enum constant's name, or null when the entity has no type.
        String type = entity.type() == null ? null : entity.type().name();
        return new McpProxyPrimaryOwner(entity.id(), entity.displayName(), type);
    }
}
