/*
 * List row for a consumer group holding its member count, total lag, topic count and its
 * coordinator as a KafkaNode.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record ConsumerGroupSummary(
        String groupId,
        String state,
        int membersCount,
        long totalLag,
        int numTopics,
        KafkaNode coordinator) {}
