package com.mineza.gamma.module.aim.llm;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileLookupDomainService;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGatewayApis;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DefinitionUrlImportPolicy;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderAccessDomainService;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.shared.port.service_provider.ApiAccessControlPort;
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
 * The LLM beans as the module's current wiring declares them (core scan, infra components, AimFactoriesConfiguration's
 * LLM beans), for the tests while that wiring waits for other areas.
 */
@Configuration
@Import(AimPersistenceConfiguration.class)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.llm",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class }),
    excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = LlmProxyImportDomainService.class)
)
@ComponentScan(
    basePackages = { "com.mineza.gamma.module.aim.core.deployable", "com.mineza.gamma.module.aim.core.authprofile" },
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = {
            PlanLifecycleDomainService.class,
            PlanExcludedGroupsDomainService.class,
            DeployableDefinitionUrlFetchDomainService.class,
            com.mineza.gamma.module.aim.core.deployable.use_case.VerifyDeployablePathsUseCase.class,
            AuthProfileLookupDomainService.class,
            CredentialGrants.class,
            CredentialGatewayApis.class,
        }
    )
)
@ComponentScan(basePackages = { "com.mineza.gamma.module.aim.infra.service_provider.llm", "com.mineza.gamma.module.aim.infra.repository.llm" })
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.infra.initializer",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = com.mineza.gamma.module.aim.infra.initializer.PromotedLlmProxySweep.class)
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.infra",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = {
            com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchPort.class,
            com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort.class,
            com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPlanQueryPort.class,
            ApiAccessControlPort.class,
            PlanLifecycleWriterPort.class,
            ApimDeployableGroupsPort.class,
            ApimDeployablePort.class,
            ApimPromotionPort.class,
            DeployableApimDuplicatorPort.class,
            com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableExportPort.class,
            com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployablePathVerifierPort.class,
            com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort.class,
        }
    )
)
public class LlmWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream()
            .anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : LlmWiring.class.getName();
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

    /** The credential gateway is off (its default without the llm-providers feature). */
    @Bean
    public com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort authProfileGatewayPort() {
        return new com.mineza.gamma.module.aim.infra.adapter.authprofile.DisabledAuthProfileGatewayPort();
    }

    @Bean
    public DefinitionUrlImportPolicy definitionUrlImportPolicy(ImportConfiguration importConfiguration) {
        return new DefinitionUrlImportPolicy(importConfiguration.getImportWhitelist(), importConfiguration.isAllowImportFromPrivate());
    }

    @Bean
    public LlmProxyImportDomainService llmProxyImportDomainService(
        LlmProxyImportReaderPort reader,
        LlmProxyWriteDomainService writer,
        LlmProxyRepository repository,
        ManagedLlmProviderAccessDomainService managedAccess
    ) {
        return new LlmProxyImportDomainService(reader, writer, repository, Validation.buildDefaultValidatorFactory().getValidator(), managedAccess);
    }

    /** The LLM subscriptions: the core's use cases bound to the LLM lookup, as the subscription configuration declares them. */
    @Bean
    public com.mineza.gamma.module.aim.core.subscription.use_case.LlmSubscriptionUseCases llmSubscriptionUseCases(
        com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService lookupService,
        io.gravitee.rest.api.service.SubscriptionService subscriptions,
        io.gravitee.rest.api.service.ApiKeyService apiKeys,
        io.gravitee.rest.api.service.ApplicationService applications,
        io.gravitee.rest.api.service.UserService users,
        io.gravitee.apim.core.plan.crud_service.PlanCrudService plans,
        io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService apiKeyQueryService
    ) {
        var lookup = new com.mineza.gamma.module.aim.infra.service_provider.subscription.LlmProxyLookupProvider(lookupService);
        var port = new com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimSubscriptionProvider(subscriptions, apiKeys, applications, users, plans);
        var keys = new com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider(apiKeyQueryService);
        return new com.mineza.gamma.module.aim.core.subscription.use_case.LlmSubscriptionUseCases(
            new com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase(lookup, port, keys),
            new com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase(lookup, port),
            new com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase(lookup, port, keys),
            new com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase(lookup, port, keys),
            new com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase(lookup, port, keys)
        );
    }
}
