/*
 * Request body with an optional token, which may be null.
 */
package com.mineza.gamma.module.aim.catalog.imports;

import org.jspecify.annotations.Nullable;

public record ImportCandidatesRequest(@Nullable String azureToken) {}
