package com.mineza.gamma.module.aim.core.source.model;

import org.jspecify.annotations.Nullable;

/**
 * A source pointing at one APIM API.
 * {@code apiName} is its display name, resolved server-side.
 */
public record ApimApiSourceDef(String apiId, String apiName, @Nullable String configuration) implements SourceDefinition {}
