/*
 * Cluster view with its controller as a KafkaNode, one BrokerDetail per node, and topic and
 * partition totals.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record DescribeClusterResponse(
        String clusterId,
        KafkaNode controller,
        List<BrokerDetail> nodes,
        int totalTopics,
        int totalPartitions) {}
