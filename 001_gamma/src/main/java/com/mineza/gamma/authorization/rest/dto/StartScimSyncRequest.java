/*
 * Start-sync body; full is primitive, so an omitted value deserializes as false.
 */
package com.mineza.gamma.authorization.rest.dto;

public record StartScimSyncRequest(
    boolean full
) {}
