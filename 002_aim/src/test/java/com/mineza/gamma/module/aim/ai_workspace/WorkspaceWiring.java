package com.mineza.gamma.module.aim.ai_workspace;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableGoLiveDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;
import com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileLookupDomainService;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGatewayApis;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableGammaRecordPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchPort;
import com.mineza.gamma.module.aim.core.shared.port.service_provider.ApiAccessControlPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.DisabledAuthProfileGatewayPort;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.common.util.DataEncryptor;
import java.time.Clock;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

/**
 * The workspace and module-settings beans as AimCoreConfiguration (core scan) and AimInfraConfiguration (infra
 * components) declare them, for the tests while that wiring waits for other areas. Lazy: a test builds only the
 * use cases it takes, so the ones whose ports wait for other areas stay unbuilt. The LLM proxy services the default proxy
 * goes through are scanned the same way.
 */
@Configuration
@ComponentScan(
    basePackages = { "com.mineza.gamma.module.aim.core.ai_workspace", "com.mineza.gamma.module.aim.core.settings" },
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class }),
    lazyInit = true
)
@ComponentScan(
    basePackages = { "com.mineza.gamma.module.aim.core.deployable", "com.mineza.gamma.module.aim.core.authprofile" },
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = {
            DeployableGoLiveDomainService.class,
            DeployableKindExtensionsDomainService.class,
            PlanLifecycleDomainService.class,
            PlanExcludedGroupsDomainService.class,
            DeployableDefinitionUrlFetchDomainService.class,
            AuthProfileLookupDomainService.class,
            CredentialGrants.class,
            CredentialGatewayApis.class,
        }
    ),
    lazyInit = true
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.infra",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(
        type = FilterType.ASSIGNABLE_TYPE,
        classes = {
            LlmProxySearchPort.class,
            LlmProxyPrimaryOwnerPort.class,
            LlmProxyPlanQueryPort.class,
            ApiAccessControlPort.class,
            PlanLifecycleWriterPort.class,
            ApimDeployableGroupsPort.class,
            ApimDeployablePort.class,
            ApimPromotionPort.class,
            DeployableApimDuplicatorPort.class,
            DeployableGammaRecordPort.class,
        }
    ),
    lazyInit = true
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.llm",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class }),
    lazyInit = true
)
@ComponentScan(
    basePackages = {
        "com.mineza.gamma.module.aim.infra.service_provider.ai_workspace",
        "com.mineza.gamma.module.aim.infra.service_provider.settings",
        "com.mineza.gamma.module.aim.infra.service_provider.llm",
        "com.mineza.gamma.module.aim.infra.repository.llm",
    },
    lazyInit = true
)
@Import(AimPersistenceConfiguration.class)
public class WorkspaceWiring {

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public CredentialEncryptor aimCredentialEncryptor(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    /** As SubscriptionConfiguration declares it. */
    @Bean
    public ApiKeyQueryPort apiKeyQueryPort(ApiKeyQueryService apiKeyQueryService) {
        return new ApiKeyQueryProvider(apiKeyQueryService);
    }

    /** The credential gateway is off (its default without the llm-providers feature). */
    @Bean
    public AuthProfileGatewayPort authProfileGatewayPort() {
        return new DisabledAuthProfileGatewayPort();
    }
}
