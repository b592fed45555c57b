package com.mineza.gamma.module.aim.authprofile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserReferenceNotResolvableException;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceIdentityResolverPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.GatewayCredentialCopies;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderServices;
import com.mineza.gamma.module.aim.core.settings.port.service_provider.ModuleFeaturesPort;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderChangePropagationPort;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.ApimAuthProfileGatewayAdapter;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.ApimCredentialOwnerAdapter;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.ApimGatewayCredentialCopies;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.CredentialAuditAdapter;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.DisabledAuthProfileGatewayPort;
import com.mineza.gamma.module.aim.infra.adapter.provider.ProviderAuditRecorder;
import com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration;
import com.mineza.gamma.module.aim.infra.config.provider.ProviderDomainConfiguration;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import com.mineza.gamma.module.aim.infra.service_provider.settings.LicensedModuleFeatures;
import com.mineza.gamma.module.aim.infra.service_provider.provider.CatalogProviderServices;
import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;
import io.gravitee.common.util.DataEncryptor;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.EventRepository;
import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Qualifier;
import io.gravitee.apim.plugin.gamma.api.GammaModule;
import java.util.ServiceLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * The auth-profile beans as the module's current wiring declares them (core scan, adapters,
 * AimFactoriesConfiguration's credential beans, persistence), for the tests while that wiring waits
 * for other areas.
 */
@Configuration
@Import(
    {
        AimPersistenceConfiguration.class,
        ProviderDomainConfiguration.class,
        ProviderAuditRecorder.class,
        LicensedModuleFeatures.class,
        CredentialAuditAdapter.class,
        ApimCredentialOwnerAdapter.class,
    }
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.authprofile",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class })
)
public class AuthProfileWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = ServiceLoader.load(GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : AuthProfileWiring.class.getName();
    }

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public ObjectMapper aimObjectMapper() {
        return new ObjectMapper();
    }

    @Bean
    public CredentialEncryptor aimCredentialEncryptor(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    /** As AimFactoriesConfiguration chooses it: on where the licensed features ship llm-providers, unless the setting says otherwise. */
    @Bean
    public AuthProfileGatewayPort authProfileGatewayPort(
        EventRepository events,
        EventLatestRepository latest,
        ObjectMapper objectMapper,
        Environment environment,
        ModuleFeaturesPort moduleFeatures
    ) {
        boolean on = environment.getProperty("modules.aim.credentials.gateway.enabled", Boolean.class, moduleFeatures.enabled().contains("llm-providers"));
        return on ? new ApimAuthProfileGatewayAdapter(events, latest, objectMapper) : new DisabledAuthProfileGatewayPort();
    }

    @Bean
    public GatewayCredentialCopies gatewayCredentialCopies(EventLatestRepository latest) {
        return new ApimGatewayCredentialCopies(latest);
    }

    /** The built-in provider services only (no catalogue templates). */
    @Bean
    public ProviderServices providerServices() {
        return new ProviderServices(new CatalogProviderServices(List::of));
    }

    /** The owners of these tests are user ids, never workspace references. */
    @Bean
    public AiWorkspaceIdentityResolverPort aiWorkspaceIdentityResolverPort() {
        return (ctx, workspaceId, reference) -> {
            throw new UserReferenceNotResolvableException(reference);
        };
    }

    /** No provider uses the credentials of these tests, so nothing is re-copied. */
    @Bean
    public ProviderChangePropagationPort providerChangePropagationPort() {
        return new ProviderChangePropagationPort() {
            @Override
            public ProviderPropagation propagate(String organizationId, String environmentId, UUID providerId, String name, String slug) {
                throw new IllegalStateException("No provider re-copy in the auth-profile tests");
            }

            @Override
            public ProviderPropagation propagateModels(String organizationId, String environmentId, UUID providerId, Set<String> deleted, String userId) {
                throw new IllegalStateException("No provider re-copy in the auth-profile tests");
            }

            @Override
            public List<String> proxiesRoutingAnotherProviderAs(String environmentId, UUID providerId, String serviceType) {
                return List.of();
            }

            @Override
            public Optional<String> unusableReason(Provider provider) {
                return Optional.empty();
            }
        };
    }
}
