/*
 * Names the cluster, the connection and the topic to describe.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record DescribeTopicRequest(
        String clusterId,
        String connectionId,
        String topicName) {}
