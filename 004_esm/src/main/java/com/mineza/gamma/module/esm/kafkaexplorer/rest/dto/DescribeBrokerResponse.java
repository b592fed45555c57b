/*
 * Repeats BrokerDetail's fields and adds a controller flag, per-directory BrokerLogDirEntry rows
 * and configs that reuse the TopicConfig record.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record DescribeBrokerResponse(
        int id,
        String host,
        int port,
        String rack,
        boolean isController,
        int leaderPartitions,
        int replicaPartitions,
        Long logDirSize,
        List<BrokerLogDirEntry> logDirEntries,
        List<TopicConfig> configs) {}
