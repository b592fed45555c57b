// Stand-in for the host's documentation page store: pages kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.PageRepository;
import io.gravitee.repository.management.api.search.PageCriteria;
import io.gravitee.repository.management.model.Page;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPageRepository implements PageRepository {

    private final Map<String, Page> pages = new ConcurrentHashMap<>();

    public Page save(Page page) {
        pages.put(page.getId(), page);
        return page;
    }

    @Override
    public List<Page> search(PageCriteria criteria) {
        return pages.values().stream()
            .filter(p -> criteria.referenceType() == null || criteria.referenceType().equals(p.getReferenceType()))
            .filter(p -> criteria.type() == null || criteria.type().equals(p.getType()))
            .toList();
    }
}
