/*
 * Describes one broker's address, rack and partition counts; logDirSize is a boxed Long, so unlike
 * the int counts it can be null.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record BrokerDetail(
        int id,
        String host,
        int port,
        String rack,
        int leaderPartitions,
        int replicaPartitions,
        Long logDirSize) {}
