/*
 * Checks a proposed set of parent links for cycles before they are written. validateBatch hands
 * the map of entity id to its new parent list to the detector port, and requireNoCycle turns a
 * non-empty answer into an argument error. The bulk import runs requireNoCycle before writing, so
 * a refused batch writes nothing.
 */
package com.mineza.gamma.authorization.core.entity.domain_service;

import com.mineza.gamma.authorization.api.EntityCycleDetectorPort;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import io.gravitee.apim.core.DomainService;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/** Refuses parent links that would make an entity its own ancestor. */
@DomainService
@AllArgsConstructor
public class EntityCycleValidationDomainService {

    private final EntityCycleDetectorPort detector;

    /** @return the entity ids on a cycle once the given parents replace the stored ones; empty when there is none */
    public List<String> validateBatch(String environmentId, Map<String, List<EntityRef>> parentsByEntityId) {
        // An empty batch cannot add a link, so the port is not asked at all.
        if (parentsByEntityId.isEmpty()) {
            return List.of();
        }
        return detector.findCycles(environmentId, parentsByEntityId);
    }

    /** @throws AuthzInvalidArgumentException naming the entities on the cycle */
    public void requireNoCycle(String environmentId, Map<String, List<EntityRef>> parentsByEntityId) {
        List<String> cyclic = validateBatch(environmentId, parentsByEntityId);
        if (!cyclic.isEmpty()) {
            // Ids are joined in the order the detector returned them, for example "a, b".
            throw new AuthzInvalidArgumentException("parents would create a circular reference among entities: " + String.join(", ", cyclic));
        }
    }
}
