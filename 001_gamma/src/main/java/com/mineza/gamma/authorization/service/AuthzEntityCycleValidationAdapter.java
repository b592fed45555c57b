/*
 * Builds a graph from each entity id to its parent ids, first from the environment's stored
 * entities and then with the proposed parent lists laid over them. It then walks that graph
 * depth-first from each proposed entity and collects every id that lies on a cycle. The result is
 * sorted and holds no duplicates; an empty list means no cycle is reachable from the proposed
 * entities.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.api.EntityCycleDetectorPort;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.EntityRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Finds parent cycles over the stored entities of the environment with the proposed parent lists applied. */
public class AuthzEntityCycleValidationAdapter implements EntityCycleDetectorPort {

    private final AuthzEntityRepository repository;

    public AuthzEntityCycleValidationAdapter(AuthzEntityRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<String> findCycles(String environmentId, Map<String, List<EntityRef>> parentsByEntityId) {
        Map<String, List<String>> graph = new HashMap<>();
        for (AuthzEntity entity : repository.findAll(environmentId)) {
            graph.put(entity.entityId(), entity.parents().stream().map(EntityRef::entityId).toList());
        }
        // Runs after the stored entries, so a proposed list replaces the stored one for the same
        // id.
        parentsByEntityId.forEach((id, parents) -> graph.put(id, parents.stream().map(EntityRef::entityId).toList()));

        // Depth-first walk from each proposed entity; a parent met again on the current path closes a cycle.
        Set<String> cyclic = new TreeSet<>();
        // Shared across all start nodes, so each node is expanded at most once per call.
        Set<String> done = new HashSet<>();
        for (String start : parentsByEntityId.keySet()) {
            walk(start, graph, new ArrayList<>(), new HashSet<>(), done, cyclic);
        }
        return List.copyOf(cyclic);
    }

    /**
     * Recursion depth grows with the longest parent chain followed.
     */
    private static void walk(String node, Map<String, List<String>> graph, List<String> path, Set<String> onPath, Set<String> done, Set<String> cyclic) {
        if (onPath.contains(node)) {
            // The cycle is the tail of the path from the earlier visit: with path A, B, C and C's
            // parent A, indexOf(A) is 0, so A, B and C are added.
            cyclic.addAll(path.subList(path.indexOf(node), path.size()));
            return;
        }
        if (!done.add(node)) {
            return;
        }
        path.add(node);
        onPath.add(node);
        // Ids with no graph entry, such as parents that are not stored, count as having no
        // parents.
        for (String parent : graph.getOrDefault(node, List.of())) {
            walk(parent, graph, path, onPath, done, cyclic);
        }
        // Backtracking restores path and onPath before the caller tries its next parent.
        path.removeLast();
        onPath.remove(node);
    }
}
