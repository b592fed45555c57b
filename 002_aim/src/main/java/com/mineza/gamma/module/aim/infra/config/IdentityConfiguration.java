/*
 * Builds the identity feature's dependency chain in Spring. The APIM AmConnectionService is
 * wrapped as an AmConnectionRepository, and a client factory combines that repository with the
 * shared Vert.x instance. Two SDK-backed clients, one for agents and one for the directory, are
 * built on that single factory with a dedicated ObjectMapper. Agent, identity-provider setting,
 * JWKS and SPIFFE use cases depend only on AmAgentClient, while identity-provider listing, CIMD
 * and trust-domain use cases depend only on AmDirectoryClient. The connection lookup use case
 * skips the factory and reads the repository directly.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;
import com.mineza.gamma.module.aim.core.identity.use_case.SetJwksConfigUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.SetSpiffeConfigUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.CreateAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.DeleteAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.GetAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.ListAgentsUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.UpdateAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.cimd.GetCimdStatusUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.cimd.ResolveCimdMetadataUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.connection.GetAmConnectionUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.identity_provider.ListIdentityProvidersUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.identity_provider.SetIdentityProviderUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.trust_domain.CreateTrustDomainUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.trust_domain.ListTrustDomainsUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkAgentClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkClientFactory;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkDirectoryClient;

import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.ApimAmConnectionRepository;
import io.gravitee.rest.api.service.AmConnectionService;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IdentityConfiguration {

    /**
     * A default-configured ObjectMapper registered under the name aimObjectMapper. Both AM clients
     * request it by that name, so changing its settings changes serialization for agent and
     * directory calls alike, and no other ObjectMapper in the context is used for them.
     */
    @Bean
    public ObjectMapper aimObjectMapper() {
        return new ObjectMapper();
    }

    @Bean
    public AmConnectionRepository aimAmConnectionRepository(AmConnectionService amConnectionService) {
        return new ApimAmConnectionRepository(amConnectionService);
    }

    @Bean
    public AmSdkClientFactory amSdkClientFactory(
        Vertx vertx,
        @Qualifier("aimAmConnectionRepository") AmConnectionRepository amConnectionRepository
    ) {
        return new AmSdkClientFactory(vertx, amConnectionRepository);
    }

    @Bean
    public AmAgentClient amAgentClient(
        AmSdkClientFactory amSdkClientFactory,
        @Qualifier("aimObjectMapper") ObjectMapper aimObjectMapper
    ) {
        return new AmSdkAgentClient(amSdkClientFactory, aimObjectMapper);
    }

    /**
     * This one directory client serves identity-provider listing, CIMD resolution and status, and
     * trust-domain listing and creation.
     */
    @Bean
    public AmDirectoryClient amDirectoryClient(
        AmSdkClientFactory amSdkClientFactory,
        @Qualifier("aimObjectMapper") ObjectMapper aimObjectMapper
    ) {
        return new AmSdkDirectoryClient(amSdkClientFactory, aimObjectMapper);
    }

    @Bean
    public ListAgentsUseCase listAgentsUseCase(AmAgentClient amAgentClient) {
        return new ListAgentsUseCase(amAgentClient);
    }

    @Bean
    public GetAgentUseCase getAgentUseCase(AmAgentClient amAgentClient) {
        return new GetAgentUseCase(amAgentClient);
    }

    @Bean
    public CreateAgentUseCase createAgentUseCase(AmAgentClient amAgentClient) {
        return new CreateAgentUseCase(amAgentClient);
    }

    @Bean
    public UpdateAgentUseCase updateAgentUseCase(AmAgentClient amAgentClient) {
        return new UpdateAgentUseCase(amAgentClient);
    }

    @Bean
    public DeleteAgentUseCase deleteAgentUseCase(AmAgentClient amAgentClient) {
        return new DeleteAgentUseCase(amAgentClient);
    }

    /**
     * The identity-provider setting use case, like the JWKS and SPIFFE setters after it, is given
     * the agent client rather than the directory client. Its changes therefore go through the
     * agent-side client.
     */
    @Bean
    public SetIdentityProviderUseCase setIdentityProviderUseCase(AmAgentClient amAgentClient) {
        return new SetIdentityProviderUseCase(amAgentClient);
    }

    @Bean
    public SetJwksConfigUseCase setJwksConfigUseCase(AmAgentClient amAgentClient) {
        return new SetJwksConfigUseCase(amAgentClient);
    }

    @Bean
    public SetSpiffeConfigUseCase setSpiffeConfigUseCase(AmAgentClient amAgentClient) {
        return new SetSpiffeConfigUseCase(amAgentClient);
    }

    @Bean
    public ListIdentityProvidersUseCase listIdentityProvidersUseCase(AmDirectoryClient amDirectoryClient) {
        return new ListIdentityProvidersUseCase(amDirectoryClient);
    }

    @Bean
    public ResolveCimdMetadataUseCase resolveCimdMetadataUseCase(AmDirectoryClient amDirectoryClient) {
        return new ResolveCimdMetadataUseCase(amDirectoryClient);
    }

    @Bean
    public GetCimdStatusUseCase getCimdStatusUseCase(AmDirectoryClient amDirectoryClient) {
        return new GetCimdStatusUseCase(amDirectoryClient);
    }

    @Bean
    public ListTrustDomainsUseCase listTrustDomainsUseCase(AmDirectoryClient amDirectoryClient) {
        return new ListTrustDomainsUseCase(amDirectoryClient);
    }

    @Bean
    public CreateTrustDomainUseCase createTrustDomainUseCase(AmDirectoryClient amDirectoryClient) {
        return new CreateTrustDomainUseCase(amDirectoryClient);
    }

    /**
     * Takes the qualified repository directly instead of a client, so the AM connection is read
     * without passing through the SDK clients or the factory.
     */
    @Bean
    public GetAmConnectionUseCase getAmConnectionUseCase(
        @Qualifier("aimAmConnectionRepository") AmConnectionRepository amConnectionRepository
    ) {
        return new GetAmConnectionUseCase(amConnectionRepository);
    }
}
