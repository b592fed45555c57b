// Stand-in for the host's portal page content queries: reads the in-memory content store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.portal_page.model.AutomationMetadata;
import io.gravitee.apim.core.portal_page.model.OpenApiPageContent;
import io.gravitee.apim.core.portal_page.model.PortalPageContent;
import io.gravitee.apim.core.portal_page.query_service.PortalPageContentQueryService;
import io.gravitee.repository.management.api.PortalPageContentRepository;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPortalPageContentQueryService implements PortalPageContentQueryService {

    private final PortalPageContentRepository repository;

    public InMemoryPortalPageContentQueryService(PortalPageContentRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<PortalPageContent> findByReference(String environmentId, AutomationMetadata.ReferenceType referenceType, String referenceId) {
        try {
            return repository.findAllByType(io.gravitee.repository.management.model.PortalPageContent.Type.OPENAPI).stream()
                .filter(c -> environmentId.equals(c.getEnvironmentId()) && c.getAutomationMetadata() != null)
                .filter(c -> referenceType.name().equals(c.getAutomationMetadata().getReferenceType().name())
                    && referenceId.equals(c.getAutomationMetadata().getReferenceId()))
                .<PortalPageContent>map(c -> new OpenApiPageContent(c.getId(), new OpenApiPageContent.Content(c.getContent())))
                .toList();
        } catch (io.gravitee.repository.exceptions.TechnicalException e) {
            throw new IllegalStateException(e);
        }
    }
}
