/*
 * Deletes a caller's list of entity ids one by one through the cascade service. For each id it
 * reports either the ids the cascade removed or why it failed. Ids the validator refuses are
 * reported without a lookup, and the rest are loaded in one repository call. membersFirst orders
 * them so a group's selected members are removed before the group, and a failing id never stops
 * the others.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCascadeDomainService;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEntityIdValidator;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Deletes each selected entity with the single-delete cascade; members go before a selected group they belong to. */
@UseCase
@AllArgsConstructor
public class BulkDeleteAuthzEntitiesUseCase {

    private final AuthzEntityIdValidator validator;
    private final AuthzEntityRepository repository;
    private final EntityCascadeDomainService cascade;

    public record Input(AuthzCallerContext caller, List<String> entityIds) {}

    public record Failure(String entityId, String reason, String message) {}

    public record Output(List<String> deletedEntityIds, List<Failure> failures) {}

    public Output execute(Input input) {
        String env = input.caller().environmentId();
        List<Failure> failures = new ArrayList<>();
        // Drops repeated ids while keeping the caller's order, which membersFirst uses as its
        // starting order.
        Set<String> wanted = new LinkedHashSet<>();
        for (String id : input.entityIds()) {
            if (validator.acceptsStored(id)) {
                wanted.add(id);
            } else {
                failures.add(new Failure(id, "INVALID_ID", "'" + id + "' is not a valid entity id"));
            }
        }
        Map<String, AuthzEntity> found = new LinkedHashMap<>();
        repository.findByEntityIds(env, wanted).forEach(e -> found.put(e.entityId(), e));
        List<String> deleted = new ArrayList<>();
        // Ids that passed validation but were not stored still go through the ordering and end up
        // as NOT_FOUND failures.
        for (String id : membersFirst(wanted, found)) {
            if (!found.containsKey(id)) {
                failures.add(new Failure(id, "NOT_FOUND", "Entity '" + id + "' not found"));
                continue;
            }
            try {
                deleted.addAll(cascade.delete(input.caller(), id).deletedEntityIds());
            } catch (RuntimeException e) {
                // The reason is the exception's simple class name without "Exception"; for
                // example, AuthzEntityNotFoundException gives AuthzEntityNotFound.
                failures.add(new Failure(id, e.getClass().getSimpleName().replace("Exception", ""), e.getMessage()));
            }
        }
        return new Output(deleted, failures);
    }

    /** Orders the selection so an entity comes before any selected parent of it. */
    private static List<String> membersFirst(Set<String> wanted, Map<String, AuthzEntity> found) {
        List<String> ordered = new ArrayList<>();
        Set<String> placed = new LinkedHashSet<>();
        // Only links between two selected entities count: children maps a selected parent to its
        // selected members.
        Map<String, List<String>> children = new LinkedHashMap<>();
        for (AuthzEntity entity : found.values()) {
            for (EntityRef parent : entity.parents()) {
                if (wanted.contains(parent.entityId())) {
                    children.computeIfAbsent(parent.entityId(), k -> new ArrayList<>()).add(entity.entityId());
                }
            }
        }
        // Example: with wanted [G, m] and m a child of G, place(G) first places m, so the order is
        // [m, G].
        wanted.forEach(id -> place(id, children, placed, ordered));
        return ordered;
    }

    private static void place(String id, Map<String, List<String>> children, Set<String> placed, List<String> ordered) {
        // Marking an id before recursing stops repeat visits. A parent cycle among selected ids
        // still ends, and an id reached through two parents is placed once.
        if (!placed.add(id)) {
            return;
        }
        children.getOrDefault(id, List.of()).forEach(child -> place(child, children, placed, ordered));
        ordered.add(id);
    }
}
