/*
 * Looks up the primary owner of an A2A proxy through the APIM primary-owner domain service and
 * maps the APIM entity into the A2A core model. findPrimaryOwner calls the service with the
 * organization and proxy id, then passes the entity through toCore. A null from toCore becomes an
 * empty Optional, so a null entity and a missing owner look the same to the caller.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyPrimaryOwnerPort;

import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * A2A proxy {@linkplain A2aProxyPrimaryOwnerPort primary-owner} port backed by the APIM
 * {@link ApiPrimaryOwnerDomainService#getApiPrimaryOwner(String, String)}.
 * A missing owner ({@link ApiPrimaryOwnerNotFoundException}) is reported as an empty {@link Optional}
 * and logged at debug level; any other failure propagates to the caller.
 */
@Component
@AllArgsConstructor
public class A2aPrimaryOwnerServiceProvider implements A2aProxyPrimaryOwnerPort {

    private static final Logger log = NodeLoggerFactory.getLogger(A2aPrimaryOwnerServiceProvider.class);

    private final ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService;

    @Override
    public Optional<A2aProxyDetail.PrimaryOwner> findPrimaryOwner(String organizationId, String a2aProxyId) {
        try {
            // Optional.ofNullable is needed because toCore returns null when the service returns
            // no entity.
            return Optional.ofNullable(toCore(apiPrimaryOwnerDomainService.getApiPrimaryOwner(organizationId, a2aProxyId)));
        } catch (ApiPrimaryOwnerNotFoundException e) {
            log.debug("No primary owner found for A2A proxy {}", a2aProxyId);
            return Optional.empty();
        }
    }

    /**
     * Returns null for a null entity so the caller can turn it into an empty Optional without a
     * separate check.
     */
    private static A2aProxyDetail.PrimaryOwner toCore(@Nullable PrimaryOwnerEntity entity) {
        if (entity == null) {
            return null;
        }
        // The owner type is carried as the name of its enum constant, and a missing type stays
        // null instead of failing on name().
        String type = entity.type() == null ? null : entity.type().name();
        return new A2aProxyDetail.PrimaryOwner(entity.id(), entity.displayName(), type);
    }
}
