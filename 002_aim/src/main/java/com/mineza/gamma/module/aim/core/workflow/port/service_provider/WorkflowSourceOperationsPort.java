package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

import java.util.Optional;
import java.util.Set;

/**
 * An empty Optional means the source is unknown, which is not the same as a present but empty set.
 */
public interface WorkflowSourceOperationsPort {

    /**
     * @return operation ids available on the given API source, or empty if unknown
     */
    Optional<Set<String>> findOperationIds(String environmentId, String apiId);
}
