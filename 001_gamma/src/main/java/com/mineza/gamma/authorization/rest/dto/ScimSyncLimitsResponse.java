package com.mineza.gamma.authorization.rest.dto;

/**
 * The sync limit ceiling the server enforces.
 *
 * @param maxSyncLimit the largest accepted sync limit
 */
public record ScimSyncLimitsResponse(int maxSyncLimit) {
}
