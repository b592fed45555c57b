/*
 * Looks up the primary owner of an LLM proxy through the APIM API primary-owner domain service,
 * passing the proxy id where an API id is expected, and maps the result into the core PrimaryOwner
 * record. A not-found exception becomes an empty Optional, logged at debug level. A null entity
 * also ends as empty, because the mapper returns null and the result is wrapped with
 * Optional.ofNullable.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort;

import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ApiPrimaryOwnerServiceProvider implements LlmProxyPrimaryOwnerPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApiPrimaryOwnerServiceProvider.class);

    private final ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService;

    @Override
    public Optional<LlmProxyDetail.PrimaryOwner> findPrimaryOwner(String organizationId, String llmProxyId) {
        try {
            var entity = apiPrimaryOwnerDomainService.getApiPrimaryOwner(organizationId, llmProxyId);
            return Optional.ofNullable(toCore(entity));
        } catch (ApiPrimaryOwnerNotFoundException e) {
            log.debug("No primary owner found for LLM proxy {}", llmProxyId);
            return Optional.empty();
        }
    }

    /**
     * Null-tolerant mapper: a null entity gives null, and a null owner type stays null in the
     * record.
     */
    private static LlmProxyDetail.@Nullable PrimaryOwner toCore(@Nullable PrimaryOwnerEntity entity) {
        if (entity == null) {
            return null;
        }
        // The owner type is passed on as the enum constant's name, a plain string.
        String type = entity.type() == null ? null : entity.type().name();
        return new LlmProxyDetail.PrimaryOwner(entity.id(), entity.displayName(), type);
    }
}
