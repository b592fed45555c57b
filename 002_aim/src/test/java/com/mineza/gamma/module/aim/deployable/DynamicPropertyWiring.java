package com.mineza.gamma.module.aim.deployable;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableGoLiveDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DynamicPropertyMergeDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DynamicPropertyPollDomainService;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDynamicPropertyProviderConfigUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.PollDynamicPropertyProviderUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDynamicPropertyProviderConfigUseCase;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableAdapter;
import com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration;
import com.mineza.gamma.module.aim.infra.config.deployable.DeployableConfiguration;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ApiExecutionContextResolver;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.BazaarvoiceJoltTransformer;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.SpringCronScheduleClient;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.VertxHttpDynamicPropertyClient;
import io.gravitee.common.util.DataEncryptor;
import java.net.InetAddress;
import java.time.Clock;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The dynamic property provider chain as the module wires it (persistence, scheduler, Vert.x client, Jolt). The
 * name service is the test's: its provider host (a name under .test) answers a documentation address; the fetch goes
 * through the proxy the provider names, served on 127.0.0.1.
 */
@Configuration
@Import({
    AimPersistenceConfiguration.class,
    DeployableConfiguration.class,
    ApiExecutionContextResolver.class,
    SpringCronScheduleClient.class,
    VertxHttpDynamicPropertyClient.class,
    BazaarvoiceJoltTransformer.class,
    ApimDeployableAdapter.class,
    DeployableKindExtensionsDomainService.class,
    DeployableGoLiveDomainService.class,
    DynamicPropertyPollDomainService.class,
    DynamicPropertyMergeDomainService.class,
    GetDynamicPropertyProviderConfigUseCase.class,
    UpdateDynamicPropertyProviderConfigUseCase.class,
    PollDynamicPropertyProviderUseCase.class,
    GetDeployablePropertiesUseCase.class,
})
public class DynamicPropertyWiring {

    public static final String PROVIDER_HOST = "props.example.test";

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : DynamicPropertyWiring.class.getName();
    }

    @Bean
    public HostResolver hostResolver() {
        return host -> PROVIDER_HOST.equals(host) ? new InetAddress[] { InetAddress.getByAddress(host, new byte[] { (byte) 203, 0, 113, 10 }) } : InetAddress.getAllByName(host);
    }

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public CredentialEncryptor aimCredentialEncryptor(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }
}
