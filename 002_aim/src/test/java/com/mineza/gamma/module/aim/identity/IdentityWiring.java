package com.mineza.gamma.module.aim.identity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;
import com.mineza.gamma.module.aim.core.identity.use_case.connection.GetAmConnectionUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkAgentClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkClientFactory;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkDirectoryClient;
import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.ApimAmConnectionRepository;
import io.gravitee.rest.api.service.AmConnectionService;
import io.vertx.core.Vertx;
import io.gravitee.apim.plugin.gamma.api.GammaModule;
import java.util.ServiceLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * The identity beans as AimFactoriesConfiguration and AimCoreConfiguration declare them, for the
 * tests while those configurations wait for other areas.
 */
@Configuration
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.identity",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = UseCase.class),
    excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = GetAmConnectionUseCase.class)
)
public class IdentityWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = ServiceLoader.load(GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : IdentityWiring.class.getName();
    }

    @Bean
    public AmConnectionRepository aimAmConnectionRepository(AmConnectionService amConnectionService) {
        return new ApimAmConnectionRepository(amConnectionService);
    }

    @Bean
    public AmSdkClientFactory amSdkClientFactory(Vertx vertx, AmConnectionRepository aimAmConnectionRepository) {
        return new AmSdkClientFactory(vertx, aimAmConnectionRepository);
    }

    @Bean
    public AmAgentClient amAgentClient(AmSdkClientFactory factory) {
        return new AmSdkAgentClient(factory, new ObjectMapper());
    }

    @Bean
    public AmDirectoryClient amDirectoryClient(AmSdkClientFactory factory) {
        return new AmSdkDirectoryClient(factory, new ObjectMapper());
    }

    @Bean
    public GetAmConnectionUseCase getAmConnectionUseCase(AmConnectionRepository aimAmConnectionRepository) {
        return new GetAmConnectionUseCase(aimAmConnectionRepository);
    }
}
