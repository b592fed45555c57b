/*
 * Holds one log directory's path, error text, topic and partition counts, and a primitive long
 * size that cannot be null.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record BrokerLogDirEntry(
        String path,
        String error,
        int topics,
        int partitions,
        long size) {}
