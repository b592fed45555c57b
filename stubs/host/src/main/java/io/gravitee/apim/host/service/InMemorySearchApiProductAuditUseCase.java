// Stand-in for the host's API product audit search: filters the in-memory audit trail.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.audit.model.ApiProductAuditLogEntity;
import io.gravitee.apim.core.audit.model.AuditEntity;
import io.gravitee.apim.core.audit.use_case.SearchApiProductAuditUseCase;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class InMemorySearchApiProductAuditUseCase implements SearchApiProductAuditUseCase {

    private final InMemoryAuditDomainService trail;

    public InMemorySearchApiProductAuditUseCase(InMemoryAuditDomainService trail) {
        this.trail = trail;
    }

    @Override
    public Output execute(Input input) {
        var filters = input.filters();
        var all = trail.entries(ApiProductAuditLogEntity.class);
        var matching = new ArrayList<AuditEntity>();
        for (int i = 0; i < all.size(); i++) {
            var entry = all.get(i);
            long at = entry.createdAt().toInstant().toEpochMilli();
            if (
                filters.apiProductId().equals(entry.apiProductId()) &&
                filters.environmentId().equals(entry.environmentId()) &&
                filters.from().map(from -> at >= from).orElse(true) &&
                filters.to().map(to -> at <= to).orElse(true) &&
                (filters.events() == null || filters.events().isEmpty() || filters.events().contains(entry.event().name()))
            ) {
                matching.add(toEntity(entry, i));
            }
        }
        matching.sort(Comparator.comparing(AuditEntity::getCreatedAt).reversed());
        int size = input.pageable().getPageSize();
        int from = Math.min((input.pageable().getPageNumber() - 1) * size, matching.size());
        return new Output(List.copyOf(matching.subList(from, Math.min(from + size, matching.size()))), Map.of(), matching.size());
    }

    private static AuditEntity toEntity(ApiProductAuditLogEntity entry, int position) {
        return AuditEntity
            .builder()
            .id(entry.apiProductId() + "-" + position)
            .organizationId(entry.organizationId())
            .environmentId(entry.environmentId())
            .referenceId(entry.apiProductId())
            .user(entry.actor() == null ? null : entry.actor().userId())
            .properties(entry.properties() == null ? Map.of() : entry.properties().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().name(), Map.Entry::getValue)))
            .event(entry.event().name())
            .createdAt(entry.createdAt())
            .build();
    }
}
