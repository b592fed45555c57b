// Stand-in for the host's API audit trail: the API services record their changes here, in memory; searched newest first.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.audit.domain_service.SearchAuditDomainService;
import io.gravitee.apim.core.audit.model.AuditEntity;
import io.gravitee.apim.core.audit.use_case.SearchApiAuditUseCase;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiAuditTrail implements SearchApiAuditUseCase {

    /** The events the API services record. */
    public static final List<String> EVENTS = List.of("API_CREATED", "API_UPDATED", "API_DELETED", "API_STARTED", "API_STOPPED", "API_DEPLOYED", "API_ROLLBACKED");

    private final List<AuditEntity> entries = new CopyOnWriteArrayList<>();
    private final InMemoryApiRepository apis;
    private final UserService userService;

    public InMemoryApiAuditTrail(InMemoryApiRepository apis, @Lazy UserService userService) {
        this.apis = apis;
        this.userService = userService;
    }

    public void record(ExecutionContext executionContext, String apiId, String userId, String event) {
        entries.add(
            AuditEntity.builder()
                .id(UUID.randomUUID().toString())
                .organizationId(executionContext.getOrganizationId())
                .environmentId(executionContext.getEnvironmentId())
                .referenceType(AuditEntity.AuditReferenceType.API)
                .referenceId(apiId)
                .user(userId)
                .properties(Map.of())
                .event(event)
                .createdAt(ZonedDateTime.now())
                .build()
        );
    }

    @Override
    public Output execute(Input input) {
        var f = input.filters();
        List<AuditEntity> matching = entries.stream()
            .filter(e -> f.apiId().equals(e.getReferenceId()))
            .filter(e -> f.includeOtherEnvironments() || Objects.equals(f.environmentId(), e.getEnvironmentId()))
            .filter(e -> f.from().map(from -> e.getCreatedAt().toInstant().toEpochMilli() >= from).orElse(true))
            .filter(e -> f.to().map(to -> e.getCreatedAt().toInstant().toEpochMilli() <= to).orElse(true))
            .filter(e -> f.events() == null || f.events().isEmpty() || f.events().contains(e.getEvent()))
            .sorted(Comparator.comparing(AuditEntity::getCreatedAt).reversed())
            .toList();
        int size = Math.max(1, input.pageable().getPageSize());
        int from = Math.min(Math.max(0, input.pageable().getPageNumber() - 1) * size, matching.size());
        List<AuditEntity> page = matching.subList(from, Math.min(from + size, matching.size()));
        Map<String, String> metadata = new HashMap<>();
        apis.findById(f.apiId()).ifPresent(api -> metadata.put(SearchAuditDomainService.nameMetadataKey("API", api.getId()), api.getName()));
        Set<String> users = page.stream().map(AuditEntity::getUser).filter(Objects::nonNull).collect(Collectors.toSet());
        if (!users.isEmpty()) {
            try {
                for (UserEntity user : userService.findByIds(new ExecutionContext(f.organizationId(), f.environmentId()), users, false)) {
                    metadata.put(SearchAuditDomainService.nameMetadataKey("USER", user.getId()), user.getDisplayName());
                }
            } catch (UserNotFoundException e) {
                // users no longer known keep their ids
            }
        }
        return new Output(page, metadata, matching.size());
    }
}
