// Stand-in for the host's API store as the repository layer sees it: APIs with their JSON definition, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.common.data.domain.Page;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.repository.management.api.search.ApiCriteria;
import io.gravitee.repository.management.api.search.ApiFieldFilter;
import io.gravitee.repository.management.api.search.Pageable;
import io.gravitee.repository.management.model.Api;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiRepository implements ApiRepository {

    private final Map<String, Api> apis = new ConcurrentHashMap<>();

    @Override
    public Page<Api> search(ApiCriteria criteria, Object sortable, Pageable pageable, ApiFieldFilter filter) {
        // The sortable and field filter arguments are not read, so results are always ordered by
        // id with every field filled, whereas the real repository sorts as asked and can leave out
        // fields such as the definition and pictures.
        List<Api> matching = apis
            .values()
            .stream()
            .filter(api -> matches(criteria, api))
            .sorted(Comparator.comparing(Api::getId))
            .toList();
        long from = Math.min((long) pageable.pageNumber() * pageable.pageSize(), matching.size());
        List<Api> page = matching.subList((int) from, (int) Math.min(from + pageable.pageSize(), matching.size()));
        return new Page<>(page, pageable.pageNumber(), page.size(), matching.size());
    }

    @Override
    public Page<String> searchIds(List<ApiCriteria> criteria, Pageable pageable, io.gravitee.repository.management.api.search.Sortable sortable) {
        Comparator<Api> order = sortable != null && "updated_at".equals(sortable.field())
            ? Comparator.comparing(Api::getUpdatedAt, Comparator.nullsFirst(Comparator.naturalOrder()))
            : Comparator.comparing(Api::getId);
        List<String> ids = apis
            .values()
            .stream()
            .filter(api -> criteria.stream().anyMatch(c -> matches(c, api)))
            .sorted(sortable != null && !sortable.ascending() ? order.reversed() : order)
            .map(Api::getId)
            .toList();
        long from = Math.min((long) pageable.pageNumber() * pageable.pageSize(), ids.size());
        List<String> page = ids.subList((int) from, (int) Math.min(from + pageable.pageSize(), ids.size()));
        return new Page<>(page, pageable.pageNumber(), page.size(), ids.size());
    }

    private static boolean matches(ApiCriteria criteria, Api api) {
        // Only environment, ids, types and the updatedAt lower bound are checked; other criteria
        // (such as groups, category, name or lifecycle states) are not applied here, unlike the
        // real repository.
        return (criteria.environmentId() == null || criteria.environmentId().equals(api.getEnvironmentId()))
            && (criteria.ids() == null || criteria.ids().contains(api.getId()))
            && (criteria.apiTypes() == null || criteria.apiTypes().isEmpty() || api.getType() != null && criteria.apiTypes().contains(api.getType()))
            && (criteria.updatedAtFrom() == null || (api.getUpdatedAt() != null && !api.getUpdatedAt().before(criteria.updatedAtFrom())));
    }

    public Api save(Api api) {
        apis.put(api.getId(), api);
        return api;
    }

    @Override
    public Optional<Api> findById(String id) {
        return Optional.ofNullable(apis.get(id));
    }

    public List<Api> findByEnvironment(String environmentId) {
        return apis.values().stream().filter(api -> environmentId.equals(api.getEnvironmentId())).toList();
    }

    public boolean delete(String id) {
        return apis.remove(id) != null;
    }
}
