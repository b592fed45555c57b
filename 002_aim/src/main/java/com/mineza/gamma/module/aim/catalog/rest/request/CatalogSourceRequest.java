/*
 * Request payload pairing a source kind string with its source definition.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;

public record CatalogSourceRequest(String sourceKind, SourceDefinition definition) {}
