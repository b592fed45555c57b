/*
 * Sets one active flag on a list of entities. It loads them in one call and writes each changed
 * entity through the upsert service's write, so each change is published and audited on its own.
 * Ids not stored are listed as not found. Stored entities already in the wanted state appear in
 * neither list.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Sets the active flag of the selected entities; those already in that state are left alone. */
@UseCase
@AllArgsConstructor
public class BulkSetAuthzEntitiesActiveUseCase {

    private final AuthzEntityRepository repository;
    private final EntityUpsertDomainService upsert;

    public record Input(AuthzCallerContext caller, List<String> entityIds, Boolean active) {}

    public record Output(List<String> updatedEntityIds, List<String> notFoundEntityIds) {}

    public Output execute(Input input) {
        // A null flag means deactivate, since only Boolean.TRUE yields true.
        boolean active = Boolean.TRUE.equals(input.active());
        Map<String, AuthzEntity> found = repository.findByEntityIds(input.caller().environmentId(), input.entityIds())
            .stream().collect(Collectors.toMap(AuthzEntity::entityId, Function.identity(), (a, b) -> a));
        List<String> updated = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        // One timestamp for every entity changed by this call.
        Instant now = Instant.now();
        for (String id : input.entityIds()) {
            AuthzEntity entity = found.get(id);
            if (entity == null) {
                notFound.add(id);
            } else if (entity.active() != active) {
                // Only active and updatedAt change and the targets stay the same, so afterWrite
                // undeploys nothing extra.
                upsert.write(input.caller(), entity, entity.toBuilder().active(active).updatedAt(now).build());
                updated.add(id);
            }
        }
        return new Output(updated, notFound);
    }
}
