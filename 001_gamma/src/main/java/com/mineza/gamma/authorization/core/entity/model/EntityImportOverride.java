package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.domain.AuthzEntityKind;

/**
 * Override for one import row or stub, addressed by {@code index} or by
 * {@code stubType}/{@code stubId}, setting its entity id and kind.
 */
public record EntityImportOverride(
    Integer index,
    String stubType,
    String stubId,
    String entityId,
    AuthzEntityKind kind
) {}
