package com.mineza.gamma.authorization.api;

import com.mineza.gamma.authorization.domain.EntityRef;

import java.util.List;
import java.util.Map;

/** Finds parent cycles once the given parent lists replace the stored ones. */
public interface EntityCycleDetectorPort {
    /** @return the entity ids that sit on a parent cycle, empty when there is none */
    List<String> findCycles(String environmentId, Map<String, List<EntityRef>> parentsByEntityId);
}
