/*
 * Searches the platform's applications for the module and maps each hit to its id, name and
 * primary owner display name.
 */
package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.subscription.model.Application;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApplicationQueryPort;
import io.gravitee.rest.api.model.application.ApplicationQuery;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.common.SortableImpl;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;
import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;

/** Active applications by name: every one for an admin (null caller), the caller's own otherwise. */
@RequiredArgsConstructor
public class ApimApplicationProvider implements ApplicationQueryPort {

    private final ApplicationService applicationService;

    @Override
    public List<Application> search(ExecutionContext executionContext, @Nullable String callerUserId, @Nullable String query, int limit) {
        // A null caller id leaves the user filter unset. A blank query means no name filter, and
        // any other query is trimmed. Only ACTIVE applications match.
        ApplicationQuery applicationQuery = ApplicationQuery.builder()
            .user(callerUserId)
            .name(query == null || query.isBlank() ? null : query.trim())
            .status("ACTIVE")
            .build();
        // Results are sorted by name ascending and cut to page 1 of limit entries; an application
        // with no primary owner gets a null owner name.
        return applicationService
            .search(executionContext, applicationQuery, new SortableImpl("name", true), new PageableImpl(1, limit))
            .getContent()
            .stream()
            .map(a -> new Application(a.getId(), a.getName(), a.getPrimaryOwner() == null ? null : a.getPrimaryOwner().getDisplayName()))
            .toList();
    }
}
