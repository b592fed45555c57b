/*
 * Selects the cluster, connection and topic to read messages from; partition and offsetValue are
 * boxed, so they may be null, and offsetMode is one of the four OffsetMode values.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record BrowseMessagesRequest(
        String clusterId,
        String connectionId,
        String topicName,
        Integer partition,
        OffsetMode offsetMode,
        Long offsetValue,
        String keyFilter,
        String valueFilter) {}
