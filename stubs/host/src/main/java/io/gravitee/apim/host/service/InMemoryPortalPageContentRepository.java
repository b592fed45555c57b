// Stand-in for the host's portal page content store: contents kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.PortalPageContentRepository;
import io.gravitee.repository.management.model.PortalPageContent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPortalPageContentRepository implements PortalPageContentRepository {

    private final Map<String, PortalPageContent> contents = new ConcurrentHashMap<>();

    public PortalPageContent save(PortalPageContent content) {
        contents.put(content.getId(), content);
        return content;
    }

    @Override
    public Optional<PortalPageContent> findById(String id) {
        return Optional.ofNullable(contents.get(id));
    }

    @Override
    public List<PortalPageContent> findAllByType(PortalPageContent.Type type) {
        return contents.values().stream().filter(c -> c.getType() == type).toList();
    }
}
