/*
 * Full view of one broker: controller flag, partition counts, per-directory log usage and its
 * configuration entries sorted by name.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record BrokerInfo(
    int id,
    String host,
    int port,
    String rack,
    boolean isController,
    int leaderPartitions,
    int replicaPartitions,
    Long logDirSize,
    List<BrokerLogDirEntry> logDirEntries,
    List<TopicConfigEntry> configs
) {}
