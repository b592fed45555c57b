package com.mineza.gamma.module.aim.a2a;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApiAccessControlPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApimPlanSourcePort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxySearchPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DefinitionUrlImportPolicy;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableResponseTemplatesPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableExportPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;
import com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration;
import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.spring.ImportConfiguration;
import jakarta.validation.Validation;
import java.time.Clock;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

/**
 * The A2A beans as the module's current wiring declares them (core scan, infra components, AimFactoriesConfiguration's
 * A2A beans), for the tests while that wiring waits for other areas.
 */
@Configuration
@Import(AimPersistenceConfiguration.class)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.a2a",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class }),
    excludeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = A2aProxyImportDomainService.class
    )
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.deployable",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = { PlanLifecycleDomainService.class, PlanExcludedGroupsDomainService.class, DeployableDefinitionUrlFetchDomainService.class }
    )
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.infra",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = {
            ApimA2aWriterPort.class,
            A2aProxyImportReaderPort.class,
            A2aApimPlanSourcePort.class,
            ApimA2aProxyRepository.class,
            A2aApiAccessControlPort.class,
            A2aProxyPrimaryOwnerPort.class,
            A2aProxySearchPort.class,
            PlanLifecycleWriterPort.class,
            ApimDeployableGroupsPort.class,
            ApimDeployableResponseTemplatesPort.class,
            DeployableExportPort.class,
            DeployableApimDuplicatorPort.class,
            ApimGatewayUrlPort.class,
        }
    )
)
public class A2aWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream()
            .anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : A2aWiring.class.getName();
    }

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor aimCredentialEncryptor(
        @org.springframework.beans.factory.annotation.Qualifier("apiPropertiesEncryptor") io.gravitee.common.util.DataEncryptor dataEncryptor
    ) {
        return new com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    @Bean
    public DefinitionUrlImportPolicy definitionUrlImportPolicy(ImportConfiguration importConfiguration) {
        return new DefinitionUrlImportPolicy(importConfiguration.getImportWhitelist(), importConfiguration.isAllowImportFromPrivate());
    }

    @Bean
    public A2aProxyImportDomainService a2aProxyImportDomainService(A2aProxyImportReaderPort reader, A2aProxyWriteDomainService writer, Clock clock) {
        return new A2aProxyImportDomainService(reader, writer, Validation.buildDefaultValidatorFactory().getValidator(), clock);
    }

    /** The A2A subscriptions: the core's use cases bound to the A2A lookup, as the subscription configuration declares them. */
    @Bean
    public com.mineza.gamma.module.aim.core.subscription.use_case.A2aSubscriptionUseCases a2aSubscriptionUseCases(
        com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService lookupService,
        io.gravitee.rest.api.service.SubscriptionService subscriptions,
        io.gravitee.rest.api.service.ApiKeyService apiKeys,
        io.gravitee.rest.api.service.ApplicationService applications,
        io.gravitee.rest.api.service.UserService users,
        io.gravitee.apim.core.plan.crud_service.PlanCrudService plans,
        io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService apiKeyQueryService
    ) {
        var lookup = new com.mineza.gamma.module.aim.infra.service_provider.subscription.A2aProxyLookupProvider(lookupService);
        var port = new com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimSubscriptionProvider(subscriptions, apiKeys, applications, users, plans);
        var keys = new com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider(apiKeyQueryService);
        return new com.mineza.gamma.module.aim.core.subscription.use_case.A2aSubscriptionUseCases(
            new com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase(lookup, port, keys),
            new com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase(lookup, port),
            new com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase(lookup, port, keys),
            new com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase(lookup, port, keys),
            new com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase(lookup, port, keys)
        );
    }
}
