/*
 * One topic partition's committed offset, end offset and lag, all primitives; the record computes
 * none of them.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record ConsumerGroupOffset(
        String topic,
        int partition,
        long committedOffset,
        long endOffset,
        long lag) {}
