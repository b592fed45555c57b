/*
 * Pairs the candidate ids to import with a token string.
 */
package com.mineza.gamma.module.aim.catalog.imports;

import java.util.List;

public record ModelImportRequest(List<String> candidateIds, String azureToken) {}
