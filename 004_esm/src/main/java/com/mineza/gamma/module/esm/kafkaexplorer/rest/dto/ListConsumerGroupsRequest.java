/*
 * Carries a cluster and a connection plus name and topic filter strings for listing consumer
 * groups.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record ListConsumerGroupsRequest(
        String clusterId,
        String connectionId,
        String nameFilter,
        String topicFilter) {}
