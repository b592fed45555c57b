/*
 * Request payload for a knowledge entry: source id, entity id, definition and string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.KnowledgeDefinition;

import java.util.Map;
import java.util.UUID;

public record KnowledgeRequest(
	UUID sourceId,
	String entityId,
	KnowledgeDefinition definition,
	Map<String, String> metadata
) {}
