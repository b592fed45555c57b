// Stand-in for the host's documentation page queries: reads the in-memory page store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.documentation.model.Page;
import io.gravitee.apim.core.documentation.query_service.PageQueryService;
import io.gravitee.repository.management.api.PageRepository;
import io.gravitee.repository.management.api.search.PageCriteria;
import io.gravitee.repository.management.model.PageReferenceType;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPageQueryService implements PageQueryService {

    private final PageRepository pageRepository;

    public InMemoryPageQueryService(PageRepository pageRepository) {
        this.pageRepository = pageRepository;
    }

    @Override
    public List<Page> searchByApiId(String apiId) {
        try {
            return pageRepository.search(new PageCriteria(PageReferenceType.API.name(), null)).stream()
                .filter(p -> apiId.equals(p.getReferenceId()))
                .map(p -> Page.builder().id(p.getId()).referenceId(p.getReferenceId()).type(p.getType()).content(p.getContent())
                    .source(p.getSource()).published(p.isPublished()).build())
                .toList();
        } catch (io.gravitee.repository.exceptions.TechnicalException e) {
            throw new IllegalStateException(e);
        }
    }
}
