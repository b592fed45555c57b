/*
 * One partition's id, its leader, and its replicas, isr and offline node lists.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record TopicPartitionDetail(int id, KafkaNode leader, List<KafkaNode> replicas, List<KafkaNode> isr, List<KafkaNode> offline) {}
