/*
 * List row for a topic; size and messageCount are boxed Longs, so unlike the int counts they can
 * be null.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record KafkaTopic(
        String name,
        int partitionCount,
        int replicationFactor,
        int underReplicatedCount,
        boolean internal,
        Long size,
        Long messageCount) {}
