/*
 * Cluster summary: id, controller, brokers sorted by id, and topic and partition totals.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record KafkaClusterInfo(String clusterId, KafkaNode controller, List<BrokerDetail> nodes, int totalTopics, int totalPartitions) {}
