/*
 * Topic list row; size and messageCount are null when unknown.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record KafkaTopic(
    String name,
    int partitionCount,
    int replicationFactor,
    int underReplicatedCount,
    boolean internal,
    Long size,
    Long messageCount
) {}
