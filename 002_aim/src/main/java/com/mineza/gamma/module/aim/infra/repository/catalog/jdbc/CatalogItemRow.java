/*
 * Holds one catalog item as flat database columns, with the structured parts kept as JSON text.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog.jdbc;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * slugKey and queryKey are the only derived columns and are never null; metadata, definition and
 * extensions hold serialized JSON.
 */
public record CatalogItemRow(
  String id,
  String kind,
  @Nullable String slug,
  String slugKey,
  @Nullable String sourceId,
  @Nullable String sourceKind,
  @Nullable String parentId,
  String environmentId,
  @Nullable String organizationId,
  Instant createdAt,
  Instant updatedAt,
  @Nullable String name,
  @Nullable String queryName,
  String queryKey,
  @Nullable String provider,
  @Nullable String description,
  @Nullable String definitionType,
  @Nullable String metadata,
  @Nullable String definition,
  @Nullable String extensions) {
}
