/*
 * Carries a cluster and a connection plus a name filter string for listing topics.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record ListTopicsRequest(
        String clusterId,
        String connectionId,
        String nameFilter) {}
