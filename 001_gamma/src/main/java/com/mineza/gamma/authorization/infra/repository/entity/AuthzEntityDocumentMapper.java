package com.mineza.gamma.authorization.infra.repository.entity;

import com.mineza.gamma.authorization.domain.AuthzEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AuthzEntityDocumentMapper {

  private AuthzEntityDocumentMapper() {}

  public static AuthzEntityMongo toDocument(AuthzEntity entity) {
    // The arguments follow the document record's component order, so reordering either record
    // means updating this call.
    return new AuthzEntityMongo(
        entity.id(), entity.entityId(), entity.kind(), entity.entityType(),
        entity.attributes(), entity.parents(), entity.source(), entity.environmentId(),
        entity.createdAt(), entity.updatedAt(), entity.targets(), entity.active());
  }

  // missing attributes, parents, targets and active flag read back as empty, empty, empty and active
  public static AuthzEntity toDomain(AuthzEntityMongo doc) {
    return AuthzEntity.builder()
        .id(doc.id())
        .entityId(doc.entityId())
        .kind(doc.kind())
        .entityType(doc.entityType())
        .attributes(doc.attributes() != null ? doc.attributes() : Map.of())
        .parents(doc.parents() != null ? doc.parents() : List.of())
        .source(doc.source())
        .environmentId(doc.environmentId())
        .createdAt(doc.createdAt())
        .updatedAt(doc.updatedAt())
        .targets(doc.targets() == null ? Set.of() : doc.targets())
        .active(doc.active() == null ? AuthzEntity.DEFAULT_ACTIVE : doc.active())
        .build();
  }
}
