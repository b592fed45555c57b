/*
 * One log directory of a broker: error class name, distinct topics, partitions and bytes.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record BrokerLogDirEntry(String path, String error, int topics, int partitions, long size) {}
