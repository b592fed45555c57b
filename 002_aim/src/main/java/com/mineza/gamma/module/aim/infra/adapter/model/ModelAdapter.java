/*
 * Converts model records between the core form, with string identifiers and a builder, and the
 * catalog form, with UUID identifiers. The definition goes through ModelDefinitionMapper in both
 * directions. Callers use INSTANCE, since the constructor is private.
 */
package com.mineza.gamma.module.aim.infra.adapter.model;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinitionMapper;
import com.mineza.gamma.module.aim.catalog.model.Model;

import java.util.UUID;

public final class ModelAdapter {

  public static final ModelAdapter INSTANCE = new ModelAdapter();

  private ModelAdapter() {}

  /**
   * id must parse as a UUID or UUID.fromString throws; sourceId and parentId are parsed only when
   * non-null.
   */
  public Model toCatalog(com.mineza.gamma.module.aim.core.model.model.Model model) {
    return new Model(
      UUID.fromString(model.id()),
      model.slug(),
      model.sourceId() != null ? UUID.fromString(model.sourceId()) : null,
      model.sourceKind(),
      model.parentId() != null ? UUID.fromString(model.parentId()) : null,
      model.environmentId(),
      model.organizationId(),
      model.creationDate(),
      model.updateDate(),
      model.metadata(),
      ModelDefinitionMapper.toCatalog(model.definition())
    );
  }

  /**
   * UUIDs come back as lowercase strings, so only lowercase ids survive a round trip unchanged.
   */
  public com.mineza.gamma.module.aim.core.model.model.Model toCoreModel(Model item) {
    return com.mineza.gamma.module.aim.core.model.model.Model.builder()
      .id(item.id().toString())
      .slug(item.slug())
      .sourceId(item.sourceId() != null ? item.sourceId().toString() : null)
      .sourceKind(item.sourceKind())
      .parentId(item.parentId() != null ? item.parentId().toString() : null)
      .environmentId(item.environmentId())
      .organizationId(item.organizationId())
      .creationDate(item.creationDate())
      .updateDate(item.updateDate())
      .metadata(item.metadata())
      .definition(ModelDefinitionMapper.toCore(item.definition()))
      .build();
  }
}
