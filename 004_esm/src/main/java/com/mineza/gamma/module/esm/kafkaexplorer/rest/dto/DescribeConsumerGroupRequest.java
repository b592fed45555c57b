/*
 * Names the cluster, the connection and the consumer group to describe.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record DescribeConsumerGroupRequest(
        String clusterId,
        String connectionId,
        String groupId) {}
