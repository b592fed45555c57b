package com.mineza.gamma.authorization.domain;

import com.mineza.gamma.authorization.api.AuthzValidators;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

/**
 * A reference to an entity by its type and id. Used as an ownership {@link AuthzEntity#parents() parent}.
 */
public record EntityRef(
    @NotBlank @Pattern(regexp = "[A-Za-z0-9_:-]+") String entityType,
    @NotBlank @Pattern(regexp = "[^\"\\\\]+") String entityId
) {
  public EntityRef {
    AuthzValidators.validateCtor(EntityRef.class, entityType, entityId);
  }

  /**
   * Type "Doc" and id "42" give Doc::"42". The pattern keeps quotes and backslashes out of
   * entityId, where they would end or escape the quoted part.
   */
  public String toEngineUid() {
    return entityType + "::\"" + entityId + "\"";
  }
}
