package com.mineza.gamma.module.aim.subscription;

import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApplicationQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExportSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListApplicationsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.PauseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RenewApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ResumeSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RevokeApiKeyUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimApplicationProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimSubscriptionProvider;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.host.service.InMemoryApiRepository;
import io.gravitee.rest.api.service.ApiKeyService;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The subscription core as the module's subscription configuration wires it, for the tests while
 * the per-kind proxy lookups wait for their areas: here a proxy is visible when the host stores it
 * in the caller's environment.
 */
@Configuration
public class SubscriptionWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : SubscriptionWiring.class.getName();
    }


    @Bean
    public ProxyLookupPort proxyLookupPort(InMemoryApiRepository apis) {
        return (ctx, userId, isAdmin, proxyId) -> apis.findById(proxyId).filter(api -> ctx.getEnvironmentId().equals(api.getEnvironmentId())).isPresent();
    }

    @Bean
    public SubscriptionApimPort subscriptionApimPort(SubscriptionService subscriptions, ApiKeyService apiKeys, ApplicationService applications, UserService users, PlanCrudService plans) {
        return new ApimSubscriptionProvider(subscriptions, apiKeys, applications, users, plans);
    }

    @Bean
    public ApiKeyQueryPort apiKeyQueryPort(ApiKeyQueryService apiKeyQueryService) {
        return new ApiKeyQueryProvider(apiKeyQueryService);
    }

    @Bean
    public ApplicationQueryPort applicationQueryPort(ApplicationService applicationService) {
        return new ApimApplicationProvider(applicationService);
    }

    @Bean
    public ListApplicationsUseCase listApplicationsUseCase(ApplicationQueryPort applications) {
        return new ListApplicationsUseCase(applications);
    }

    @Bean
    public ListSubscriptionsUseCase listSubscriptionsUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new ListSubscriptionsUseCase(lookup, port);
    }

    @Bean
    public ExportSubscriptionsUseCase exportSubscriptionsUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new ExportSubscriptionsUseCase(lookup, port);
    }

    @Bean
    public GetSubscriptionUseCase getSubscriptionUseCase(ProxyLookupPort lookup, SubscriptionApimPort port, ApiKeyQueryPort keys) {
        return new GetSubscriptionUseCase(lookup, port, keys);
    }

    @Bean
    public CreateSubscriptionUseCase createSubscriptionUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new CreateSubscriptionUseCase(lookup, port);
    }

    @Bean
    public CloseSubscriptionUseCase closeSubscriptionUseCase(ProxyLookupPort lookup, SubscriptionApimPort port, ApiKeyQueryPort keys) {
        return new CloseSubscriptionUseCase(lookup, port, keys);
    }

    @Bean
    public PauseSubscriptionUseCase pauseSubscriptionUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new PauseSubscriptionUseCase(lookup, port);
    }

    @Bean
    public ResumeSubscriptionUseCase resumeSubscriptionUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new ResumeSubscriptionUseCase(lookup, port);
    }

    @Bean
    public RenewApiKeyUseCase renewApiKeyUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new RenewApiKeyUseCase(lookup, port);
    }

    @Bean
    public RevokeApiKeyUseCase revokeApiKeyUseCase(ProxyLookupPort lookup, SubscriptionApimPort port) {
        return new RevokeApiKeyUseCase(lookup, port);
    }
}
