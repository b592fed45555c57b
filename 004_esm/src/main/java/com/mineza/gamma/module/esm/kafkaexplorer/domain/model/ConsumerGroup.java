/*
 * Summary row of a consumer group: state, member count, summed lag, topic count and coordinator.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record ConsumerGroup(String groupId, String state, int membersCount, long totalLag, int numTopics, KafkaNode coordinator) {}
