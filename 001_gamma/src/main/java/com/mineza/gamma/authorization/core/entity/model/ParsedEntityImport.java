package com.mineza.gamma.authorization.core.entity.model;

import java.util.List;

/** Result of parsing an entity import. */
public record ParsedEntityImport(EntityImportFormat format, List<ImportedEntity> entities, List<String> errors) {}
