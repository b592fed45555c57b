/*
 * Wires the edge module's core objects into Spring. The deployment port is an ApimEdgeDeployment
 * built from platform services. The two use cases receive that port and the
 * EdgeConfigurationRepository, which one of the backend configurations defines. The repository is
 * injected by type, so exactly one backend must be active at a time; two repository beans would
 * make injection ambiguous.
 */
package com.mineza.gamma.module.edge.infra.config;

import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;
import com.mineza.gamma.module.edge.core.port.service_provider.EdgeDeploymentPort;
import com.mineza.gamma.module.edge.core.use_case.GetEdgeConfigurationUseCase;
import com.mineza.gamma.module.edge.core.use_case.SaveEdgeConfigurationUseCase;
import com.mineza.gamma.module.edge.infra.service_provider.ApimEdgeDeployment;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerFactory;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.rest.api.service.EventService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EdgeSpringConfiguration {

    /**
     * Each platform service parameter is passed to ApimEdgeDeployment in declaration order; Spring
     * resolves every one by type from the surrounding application.
     */
    @Bean
    public EdgeDeploymentPort edgeDeploymentPort(
        ApiCrudService apiCrudService,
        PlanCrudService planCrudService,
        EventService eventService,
        EventLatestRepository eventLatestRepository,
        AuditDomainService auditDomainService,
        ApiPrimaryOwnerFactory apiPrimaryOwnerFactory,
        ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService
    ) {
        return new ApimEdgeDeployment(
            apiCrudService,
            planCrudService,
            eventService,
            eventLatestRepository,
            auditDomainService,
            apiPrimaryOwnerFactory,
            apiPrimaryOwnerDomainService
        );
    }

    /**
     * Read-only use case; it needs only the repository and no deployment port.
     */
    @Bean
    public GetEdgeConfigurationUseCase getEdgeConfigurationUseCase(final EdgeConfigurationRepository edgeConfigurationRepository) {
        return new GetEdgeConfigurationUseCase(edgeConfigurationRepository);
    }

    /**
     * Receives the same repository and deployment port beans that the save use case calls in
     * deploy-then-save order.
     */
    @Bean
    public SaveEdgeConfigurationUseCase saveEdgeConfigurationUseCase(
        final EdgeConfigurationRepository edgeConfigurationRepository,
        final EdgeDeploymentPort edgeDeploymentPort
    ) {
        return new SaveEdgeConfigurationUseCase(edgeConfigurationRepository, edgeDeploymentPort);
    }
}
