/*
 * The contract the adapter routes to, one implementation per resource kind. Each operation
 * receives the context and the handler's own kind along with the resource id.
 */
package com.mineza.gamma.module.aim.infra.adapter.automation;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.apim.plugin.gamma.api.automation.AutomationContext;
import io.gravitee.apim.plugin.gamma.api.automation.ResourceKind;
import io.gravitee.apim.plugin.gamma.api.automation.UpsertResult;

import java.util.Optional;

/** Declares, reads and deletes the resources of one automation kind. */
public interface AutomationResourceHandler {
    /**
     * The path of this kind is what the adapter matches requests against, so it must be unique
     * among handlers.
     */
    ResourceKind kind();

    /**
     * Checks a spec and returns its state and issues without writing anything.
     */
    UpsertResult<ObjectNode> validate(AutomationContext context, ResourceKind kind, String id, ObjectNode spec);

    /**
     * Writes the resource and returns its resulting state along with any issues.
     */
    UpsertResult<ObjectNode> upsert(AutomationContext context, ResourceKind kind, String id, ObjectNode spec);

    /**
     * Empty when no resource has this id.
     */
    Optional<ObjectNode> findById(AutomationContext context, ResourceKind kind, String id);

    /**
     * False when there was nothing to delete.
     */
    boolean deleteById(AutomationContext context, ResourceKind kind, String id);
}
