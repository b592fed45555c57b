/*
 * One broker in a cluster summary; logDirSize is null when its log dirs are unreadable.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record BrokerDetail(int id, String host, int port, String rack, int leaderPartitions, int replicaPartitions, Long logDirSize) {}
