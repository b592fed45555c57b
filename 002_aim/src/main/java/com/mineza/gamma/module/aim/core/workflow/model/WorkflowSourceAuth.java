/*
 * Links a named source to an API entity and an auth profile id.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

import java.util.UUID;

public record WorkflowSourceAuth(
    String sourceRef,
    String apiEntityId,
    UUID authProfileId
) {}
