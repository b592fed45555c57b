/*
 * Request payload carrying an agent definition with its source id, entity id and string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.AgentDefinition;

import java.util.Map;
import java.util.UUID;

public record AgentRequest(UUID sourceId, String entityId, AgentDefinition definition, Map<String, String> metadata) {}
