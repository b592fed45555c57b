/*
 * Input for creating a schema document; the id and timestamps are assigned later.
 */
package com.mineza.gamma.authorization.core.schema.model;

import java.util.Set;

public record CreateAuthzSchemaCommand(String name, String schema, String environmentId, Set<String> targets) {}
