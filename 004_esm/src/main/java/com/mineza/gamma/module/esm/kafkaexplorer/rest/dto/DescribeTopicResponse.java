/*
 * Topic view with an internal flag, its TopicPartition entries and its TopicConfig entries.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record DescribeTopicResponse(
        String name,
        boolean internal,
        List<TopicPartition> partitions,
        List<TopicConfig> configs) {}
