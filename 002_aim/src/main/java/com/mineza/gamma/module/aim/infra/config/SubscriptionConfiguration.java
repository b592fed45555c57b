/*
 * Wires the subscription side of the module into Spring: three adapters put the platform's
 * subscription use cases, API key query service and application services behind the module's own
 * ports, and the module's use cases are built on those ports. Every subscription use case here,
 * for LLM proxies and MCP proxies alike, receives the one SubscriptionApimPort bean, so all
 * platform subscription calls go through a single adapter. The two families differ in the lookup
 * service they receive: LlmProxyLookupDomainService or McpProxyLookupDomainService. Spring
 * resolves each bean from its parameters, so the order of the methods in the class does not
 * matter.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApplicationQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListApplicationsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpAcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpCloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpCreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpGetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpRejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimApplicationProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimSubscriptionProvider;

import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.apim.core.application.query_service.ApplicationQueryService;
import io.gravitee.apim.core.subscription.use_case.AcceptSubscriptionUseCase;
import io.gravitee.apim.core.subscription.use_case.CloseSubscriptionUseCase;
import io.gravitee.apim.core.subscription.use_case.CreateSubscriptionUseCase;
import io.gravitee.apim.core.subscription.use_case.GetSubscriptionsUseCase;
import io.gravitee.apim.core.subscription.use_case.RejectSubscriptionUseCase;
import io.gravitee.apim.core.subscription.use_case.SearchSubscriptionsUseCase;
import io.gravitee.rest.api.service.ApplicationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SubscriptionConfiguration {

    /**
     * This adapter bean is the one every use case in this class depends on. Its parameters are the
     * imported io.gravitee platform use cases, not the module classes further down that share the
     * simple names Create, Accept, Reject and CloseSubscriptionUseCase. Because the types differ,
     * Spring injects them by type without ambiguity.
     */
    @Bean
    public SubscriptionApimPort subscriptionApimPort(
        SearchSubscriptionsUseCase searchSubscriptionsUseCase,
        GetSubscriptionsUseCase getSubscriptionsUseCase,
        CreateSubscriptionUseCase createSubscriptionUseCase,
        AcceptSubscriptionUseCase apimAcceptSubscriptionUseCase,
        RejectSubscriptionUseCase apimRejectSubscriptionUseCase,
        CloseSubscriptionUseCase apimCloseSubscriptionUseCase,
        ApplicationQueryService applicationQueryService
    ) {
        // Arguments are passed by position in the same order as the parameters above, so keep the
        // two lists aligned when a platform dependency is added.
        return new ApimSubscriptionProvider(
            searchSubscriptionsUseCase,
            getSubscriptionsUseCase,
            createSubscriptionUseCase,
            apimAcceptSubscriptionUseCase,
            apimRejectSubscriptionUseCase,
            apimCloseSubscriptionUseCase,
            applicationQueryService
        );
    }

    /**
     * Wraps the platform API key query service. The get, accept, reject and close use cases take
     * this port; list and create do not.
     */
    @Bean
    public ApiKeyQueryPort apiKeyQueryPort(ApiKeyQueryService apiKeyQueryService) {
        return new ApiKeyQueryProvider(apiKeyQueryService);
    }

    /**
     * Combines the platform ApplicationQueryService with ApplicationService from the REST service
     * layer. The same query service also goes into subscriptionApimPort, but this port is consumed
     * only by ListApplicationsUseCase.
     */
    @Bean
    public ApplicationQueryPort applicationQueryPort(
        ApplicationQueryService applicationQueryService,
        ApplicationService applicationService
    ) {
        return new ApimApplicationProvider(applicationQueryService, applicationService);
    }

    /**
     * LLM-proxy listing pairs the LLM lookup with the shared subscription port and is given no API
     * key port.
     */
    @Bean
    public ListSubscriptionsUseCase listSubscriptionsUseCase(
        LlmProxyLookupDomainService lookupService,
        SubscriptionApimPort subscriptionApimPort
    ) {
        return new ListSubscriptionsUseCase(lookupService, subscriptionApimPort);
    }


    /**
     * Fetching a single subscription also receives ApiKeyQueryPort, so API key queries are
     * available to it, unlike listing.
     */
    @Bean
    public GetSubscriptionUseCase getSubscriptionUseCase(
        LlmProxyLookupDomainService lookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new GetSubscriptionUseCase(lookupService, subscriptionApimPort, apiKeyQueryPort);
    }

    /**
     * The module's CreateSubscriptionUseCase has the same simple name as the imported platform
     * class, so it is written fully qualified. The aim prefix on the method keeps its bean name,
     * which Spring takes from the method name, distinct from the platform bean.
     */
    @Bean
    public com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase aimCreateSubscriptionUseCase(
        LlmProxyLookupDomainService lookupService,
        SubscriptionApimPort subscriptionApimPort
    ) {
        return new com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase(lookupService, subscriptionApimPort);
    }

    /**
     * Only consumer of ApplicationQueryPort in this class.
     */
    @Bean
    public ListApplicationsUseCase listApplicationsUseCase(ApplicationQueryPort applicationQueryPort) {
        return new ListApplicationsUseCase(applicationQueryPort);
    }

    // --- MCP subscription use cases ---

    @Bean
    public McpListSubscriptionsUseCase mcpListSubscriptionsUseCase(
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        SubscriptionApimPort subscriptionApimPort
    ) {
        // Mirrors listSubscriptionsUseCase, but resolves proxies through
        // McpProxyLookupDomainService.
        return new McpListSubscriptionsUseCase(mcpProxyLookupDomainService, subscriptionApimPort);
    }

    /**
     * The MCP single-subscription read is wired like getSubscriptionUseCase, including the API key
     * port.
     */
    @Bean
    public McpGetSubscriptionUseCase mcpGetSubscriptionUseCase(
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new McpGetSubscriptionUseCase(mcpProxyLookupDomainService, subscriptionApimPort, apiKeyQueryPort);
    }

    /**
     * Like the LLM create use case, MCP creation gets no API key port.
     */
    @Bean
    public McpCreateSubscriptionUseCase mcpCreateSubscriptionUseCase(
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        SubscriptionApimPort subscriptionApimPort
    ) {
        return new McpCreateSubscriptionUseCase(mcpProxyLookupDomainService, subscriptionApimPort);
    }

    /**
     * Accept, reject and close for LLM proxies use fully qualified module classes and aim-prefixed
     * method names for the same name clash as create. Each receives the LLM lookup, the shared
     * subscription port and the API key port.
     */
    @Bean
    public com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase aimAcceptSubscriptionUseCase(
        LlmProxyLookupDomainService lookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase(lookupService, subscriptionApimPort, apiKeyQueryPort);
    }

    @Bean
    public com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase aimRejectSubscriptionUseCase(
        LlmProxyLookupDomainService lookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase(lookupService, subscriptionApimPort, apiKeyQueryPort);
    }

    /**
     * Closing takes the same three collaborators as accepting and rejecting, passed in the same
     * constructor order.
     */
    @Bean
    public com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase aimCloseSubscriptionUseCase(
        LlmProxyLookupDomainService lookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase(lookupService, subscriptionApimPort, apiKeyQueryPort);
    }

    /**
     * The Mcp prefix avoids the clash with platform class names, so no qualification is needed.
     * These use cases take the MCP lookup where the LLM variants take the LLM lookup, plus the
     * same two ports.
     */
    @Bean
    public McpAcceptSubscriptionUseCase mcpAcceptSubscriptionUseCase(
        McpProxyLookupDomainService mcpLookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new McpAcceptSubscriptionUseCase(mcpLookupService, subscriptionApimPort, apiKeyQueryPort);
    }

    @Bean
    public McpRejectSubscriptionUseCase mcpRejectSubscriptionUseCase(
        McpProxyLookupDomainService mcpLookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new McpRejectSubscriptionUseCase(mcpLookupService, subscriptionApimPort, apiKeyQueryPort);
    }

    /**
     * The last MCP state change; like accept and reject, it receives both the subscription port
     * and the API key port.
     */
    @Bean
    public McpCloseSubscriptionUseCase mcpCloseSubscriptionUseCase(
        McpProxyLookupDomainService mcpLookupService,
        SubscriptionApimPort subscriptionApimPort,
        ApiKeyQueryPort apiKeyQueryPort
    ) {
        return new McpCloseSubscriptionUseCase(mcpLookupService, subscriptionApimPort, apiKeyQueryPort);
    }

}
