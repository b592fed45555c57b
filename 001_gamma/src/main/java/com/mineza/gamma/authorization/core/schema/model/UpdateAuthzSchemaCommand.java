package com.mineza.gamma.authorization.core.schema.model;

import java.util.Set;

/** A null name, schema or targets keeps the stored value. */
public record UpdateAuthzSchemaCommand(String schemaId, String name, String schema, String environmentId, Set<String> targets) {}
