package com.mineza.gamma.authorization.rest.dto;

/**
 * The cap the entity importer imposes.
 *
 * @param maxEntities the largest import accepted in a single run
 */
public record EntityImportLimitsResponse(int maxEntities) {}
