/*
 * Request payload carrying a model definition with its source id, entity id and string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;

import java.util.Map;
import java.util.UUID;

public record ModelRequest(UUID sourceId, String entityId, ModelDefinition definition, Map<String, String> metadata) {}
