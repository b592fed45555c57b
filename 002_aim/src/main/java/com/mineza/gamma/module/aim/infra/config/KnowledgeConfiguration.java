/*
 * Wires the knowledge feature. A KnowledgeRepository adapter over the catalog item store serves
 * the create, get, list, update and delete use cases. Remote fetching runs along a separate chain,
 * from HTTP client to fetch domain service to fetch use case, that never touches the repository.
 * Create and update also share one validation domain service and a CatalogSourceLookup resolved
 * from the application context.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.knowledge.domain_service.KnowledgeValidationDomainService;
import com.mineza.gamma.module.aim.core.knowledge.domain_service.RemoteKnowledgeFetchDomainService;
import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;
import com.mineza.gamma.module.aim.core.knowledge.port.service_provider.RemoteKnowledgeClient;
import com.mineza.gamma.module.aim.core.knowledge.use_case.CreateKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.DeleteKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.FetchRemoteKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.GetKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.ListKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.UpdateKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.repository.knowledge.KnowledgeCatalogRepository;
import com.mineza.gamma.module.aim.infra.service_provider.knowledge.HttpRemoteKnowledgeClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KnowledgeConfiguration {

    /**
     * Knowledge persistence is handed to the CatalogItemRepository bean. Each knowledge use case
     * that reads or writes stored entries receives this one adapter.
     */
    @Bean
    public KnowledgeRepository knowledgeRepository(CatalogItemRepository catalogItemRepository) {
        return new KnowledgeCatalogRepository(catalogItemRepository);
    }

    /**
     * Built with no arguments, so nothing from the Spring context configures this client.
     */
    @Bean
    public RemoteKnowledgeClient remoteKnowledgeClient() {
        return new HttpRemoteKnowledgeClient();
    }

    @Bean
    public KnowledgeValidationDomainService knowledgeValidationDomainService() {
        return new KnowledgeValidationDomainService();
    }

    /**
     * The fetch domain service receives the client through its constructor, which makes it the
     * only route from the fetch use case to the remote client.
     */
    @Bean
    public RemoteKnowledgeFetchDomainService remoteKnowledgeFetchDomainService(
        RemoteKnowledgeClient remoteKnowledgeClient
    ) {
        return new RemoteKnowledgeFetchDomainService(remoteKnowledgeClient);
    }

    /**
     * Create and update receive identical dependencies, so the same validation rules and catalog
     * source lookup apply to new entries and to modified ones.
     */
    @Bean
    public CreateKnowledgeUseCase createKnowledgeUseCase(
        KnowledgeRepository knowledgeRepository,
        KnowledgeValidationDomainService knowledgeValidationDomainService,
        CatalogSourceLookup catalogSourceLookup
    ) {
        return new CreateKnowledgeUseCase(knowledgeRepository, knowledgeValidationDomainService, catalogSourceLookup);
    }

    @Bean
    public GetKnowledgeUseCase getKnowledgeUseCase(KnowledgeRepository knowledgeRepository) {
        return new GetKnowledgeUseCase(knowledgeRepository);
    }

    @Bean
    public ListKnowledgeUseCase listKnowledgeUseCase(KnowledgeRepository knowledgeRepository) {
        return new ListKnowledgeUseCase(knowledgeRepository);
    }

    @Bean
    public UpdateKnowledgeUseCase updateKnowledgeUseCase(
        KnowledgeRepository knowledgeRepository,
        KnowledgeValidationDomainService knowledgeValidationDomainService,
        CatalogSourceLookup catalogSourceLookup
    ) {
        return new UpdateKnowledgeUseCase(knowledgeRepository, knowledgeValidationDomainService, catalogSourceLookup);
    }

    @Bean
    public DeleteKnowledgeUseCase deleteKnowledgeUseCase(KnowledgeRepository knowledgeRepository) {
        return new DeleteKnowledgeUseCase(knowledgeRepository);
    }

    /**
     * Its only dependency is the fetch domain service, which itself holds only the remote client.
     * This use case therefore has no access to the knowledge repository or the validation service.
     */
    @Bean
    public FetchRemoteKnowledgeUseCase fetchRemoteKnowledgeUseCase(
        RemoteKnowledgeFetchDomainService remoteKnowledgeFetchDomainService
    ) {
        return new FetchRemoteKnowledgeUseCase(remoteKnowledgeFetchDomainService);
    }
}
