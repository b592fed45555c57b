package com.mineza.gamma.authorization.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The outcome of probing a SCIM server, as returned by the connection-test endpoint.
 *
 * @param reachable whether the server answered the probe
 * @param authorized whether the credentials were accepted
 * @param totalResults the server-reported result count, or {@code null}
 * @param overLimit whether the population the scope targets exceeds {@code appliedLimit}
 * @param appliedLimit the limit overLimit was decided by: the requested syncLimit, capped at the installation maximum
 * @param detail a note on the probe
 * @param discovery what the server said it supports, or {@code null} when it could not be reached
 */
public record ScimConnectionTestResponse(
    boolean reachable,
    boolean authorized,
    Long totalResults,
    boolean overLimit,
    @Schema(description = "The limit overLimit was decided by: the requested syncLimit, capped at the installation maximum")
    int appliedLimit,
    String detail,
    @Schema(description = "What the directory said it supports, absent when the directory is unreachable") ScimDiscoveryResponse discovery
) {}
