/*
 * Pairs an upserted entity with a flag recording whether it was created.
 */
package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.domain.AuthzEntity;

public record AuthzUpsertResult(AuthzEntity entity, boolean created) {}
