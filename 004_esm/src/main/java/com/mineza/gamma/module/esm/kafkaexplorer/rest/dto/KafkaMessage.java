/*
 * One fetched message: its partition, offset and timestamp as primitives, its key and value as
 * strings, and its KafkaHeader list.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record KafkaMessage(
        int partition,
        long offset,
        long timestamp,
        String key,
        String value,
        List<KafkaHeader> headers) {}
