/*
 * One partition with its leader, plus replicas, isr and offline as lists of KafkaNode.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record TopicPartition(
        int id,
        KafkaNode leader,
        List<KafkaNode> replicas,
        List<KafkaNode> isr,
        List<KafkaNode> offline) {}
