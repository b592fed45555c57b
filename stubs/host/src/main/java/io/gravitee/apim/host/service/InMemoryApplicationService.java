// Stand-in for the host's application service: keeps the applications in memory, the creating user as primary owner.
package io.gravitee.apim.host.service;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.PrimaryOwnerEntity;
import io.gravitee.rest.api.model.application.ApplicationListItem;
import io.gravitee.rest.api.model.application.ApplicationQuery;
import io.gravitee.rest.api.model.common.Pageable;
import io.gravitee.rest.api.model.common.Sortable;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApplicationService implements ApplicationService {

    private final Map<String, ApplicationListItem> applications = new ConcurrentHashMap<>();
    private final UserService userService;

    public InMemoryApplicationService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public ApplicationListItem create(ExecutionContext executionContext, NewApplicationEntity newApplication, String userId) {
        if (newApplication.getName() == null || newApplication.getName().isBlank()) {
            throw new InvalidDataException("An application needs a name");
        }
        var owner = userService.findById(executionContext, userId);
        ApplicationListItem application = new ApplicationListItem();
        application.setId(UUID.randomUUID().toString());
        application.setName(newApplication.getName().trim());
        application.setDescription(newApplication.getDescription());
        application.setEnvironmentId(executionContext.getEnvironmentId());
        application.setStatus("ACTIVE");
        application.setCreatedAt(new Date());
        application.setPrimaryOwner(PrimaryOwnerEntity.builder().id(owner.getId()).email(owner.getEmail()).displayName(owner.getDisplayName()).type("USER").build());
        applications.put(application.getId(), application);
        return application;
    }

    @Override
    public Set<ApplicationListItem> findByIds(ExecutionContext executionContext, Collection<String> applicationIds) {
        return applicationIds.stream().map(applications::get).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    public Page<ApplicationListItem> search(ExecutionContext executionContext, ApplicationQuery query, Sortable sortable, Pageable pageable) {
        Comparator<ApplicationListItem> byName = Comparator.comparing(a -> a.getName().toLowerCase(Locale.ROOT));
        List<ApplicationListItem> all = applications.values().stream()
            .filter(a -> a.getEnvironmentId().equals(executionContext.getEnvironmentId()))
            .filter(a -> query.getUser() == null || (a.getPrimaryOwner() != null && query.getUser().equals(a.getPrimaryOwner().getId())))
            .filter(a -> query.getName() == null || a.getName().toLowerCase(Locale.ROOT).contains(query.getName().toLowerCase(Locale.ROOT)))
            .filter(a -> query.getStatus() == null || query.getStatus().equals(a.getStatus()))
            .sorted(sortable != null && !sortable.isAscOrder() ? byName.reversed() : byName)
            .toList();
        if (pageable == null) {
            return new Page<>(all, 1, all.size(), all.size());
        }
        int size = Math.max(1, pageable.getPageSize());
        int from = Math.min(Math.max(0, pageable.getPageNumber() - 1) * size, all.size());
        List<ApplicationListItem> content = all.subList(from, Math.min(from + size, all.size()));
        return new Page<>(content, pageable.getPageNumber(), content.size(), all.size());
    }

    @Override
    public void archive(ExecutionContext executionContext, String applicationId) {
        var application = applications.get(applicationId);
        if (application == null) {
            throw new io.gravitee.apim.core.exception.NotFoundDomainException("Application " + applicationId + " not found", applicationId);
        }
        application.setStatus("ARCHIVED");
    }
}
