/*
 * Registers the agent catalog beans. An AgentRepository over the catalog item store feeds the CRUD
 * use cases, while card fetching chains an OAuth token client, an HTTP card client, a domain
 * service and a use case. One property decides whether private endpoints may be reached, and it is
 * read separately for the token client and the fetch domain service.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.agent.domain_service.AgentCardFetchDomainService;
import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;
import com.mineza.gamma.module.aim.core.agent.port.service_provider.AgentCardClient;
import com.mineza.gamma.module.aim.core.agent.use_case.CreateAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.DeleteAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.FetchAgentCardUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.GetAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.ListAgentsUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.UpdateAgentUseCase;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.repository.agent.AgentCatalogRepository;
import com.mineza.gamma.module.aim.infra.service_provider.agent.HttpAgentCardClient;
import com.mineza.gamma.module.aim.infra.service_provider.oauth.OAuthClientCredentialsTokenClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class AgentConfiguration {

    @Bean
    public AgentRepository catalogAgentRepository(CatalogItemRepository catalogItemRepository) {
        return new AgentCatalogRepository(catalogItemRepository);
    }

    /**
     * Create and update also take CatalogSourceLookup, while get, list and delete use only the
     * repository.
     */
    @Bean
    public CreateAgentUseCase catalogCreateAgentUseCase(
        AgentRepository catalogAgentRepository,
        CatalogSourceLookup catalogSourceLookup
    ) {
        return new CreateAgentUseCase(catalogAgentRepository, catalogSourceLookup);
    }

    @Bean
    public GetAgentUseCase catalogGetAgentUseCase(AgentRepository catalogAgentRepository) {
        return new GetAgentUseCase(catalogAgentRepository);
    }

    @Bean
    public ListAgentsUseCase catalogListAgentsUseCase(AgentRepository catalogAgentRepository) {
        return new ListAgentsUseCase(catalogAgentRepository);
    }

    @Bean
    public UpdateAgentUseCase catalogUpdateAgentUseCase(
        AgentRepository catalogAgentRepository,
        CatalogSourceLookup catalogSourceLookup
    ) {
        return new UpdateAgentUseCase(catalogAgentRepository, catalogSourceLookup);
    }

    @Bean
    public DeleteAgentUseCase catalogDeleteAgentUseCase(AgentRepository catalogAgentRepository) {
        return new DeleteAgentUseCase(catalogAgentRepository);
    }

    /**
     * Reads the flag under the MCP discovery key and defaults to false when the key is unset, so
     * both consumers get false unless the property is set to true.
     */
    private static boolean allowPrivateEndpoints(Environment environment) {
        return environment.getProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", Boolean.class, false);
    }

    /**
     * The token client and the fetch domain service each receive the same flag value, keeping
     * token requests and card fetches under one endpoint setting.
     */
    @Bean
    public OAuthClientCredentialsTokenClient agentOAuthTokenClient(Environment environment) {
        return new OAuthClientCredentialsTokenClient(allowPrivateEndpoints(environment));
    }

    @Bean
    public AgentCardClient agentCardClient(OAuthClientCredentialsTokenClient agentOAuthTokenClient) {
        // The parameter name matches the agentOAuthTokenClient bean created above.
        return new HttpAgentCardClient(agentOAuthTokenClient);
    }

    @Bean
    public AgentCardFetchDomainService agentCardFetchDomainService(
        AgentCardClient agentCardClient,
        Environment environment
    ) {
        return new AgentCardFetchDomainService(agentCardClient, allowPrivateEndpoints(environment));
    }

    @Bean
    public FetchAgentCardUseCase fetchAgentCardUseCase(AgentCardFetchDomainService agentCardFetchDomainService) {
        return new FetchAgentCardUseCase(agentCardFetchDomainService);
    }
}
