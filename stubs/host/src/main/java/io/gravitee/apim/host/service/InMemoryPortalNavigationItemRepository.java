// Stand-in for the host's portal navigation store: items kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.PortalNavigationItemRepository;
import io.gravitee.repository.management.api.search.PortalNavigationItemCriteria;
import io.gravitee.repository.management.model.PortalNavigationItem;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPortalNavigationItemRepository implements PortalNavigationItemRepository {

    private final Map<String, PortalNavigationItem> items = new ConcurrentHashMap<>();

    public PortalNavigationItem save(PortalNavigationItem item) {
        items.put(item.getId(), item);
        return item;
    }

    @Override
    public List<PortalNavigationItem> findAllByParentIdAndEnvironmentId(String parentId, String environmentId) {
        return items.values().stream()
            .filter(i -> Objects.equals(parentId, i.getParentId()) && Objects.equals(environmentId, i.getEnvironmentId()))
            .toList();
    }

    @Override
    public List<PortalNavigationItem> searchByCriteria(PortalNavigationItemCriteria criteria) {
        return items.values().stream()
            .filter(i -> criteria.environmentId() == null || criteria.environmentId().equals(i.getEnvironmentId()))
            .filter(i -> criteria.apiIds() == null || criteria.apiIds().contains(i.getApiId()))
            .filter(i -> criteria.type() == null || (i.getType() != null && criteria.type().equals(i.getType().name())))
            .toList();
    }
}
