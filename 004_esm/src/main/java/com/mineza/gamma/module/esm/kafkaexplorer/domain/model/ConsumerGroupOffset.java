/*
 * Committed offset of a partition against its end offset; lag is never negative.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record ConsumerGroupOffset(String topic, int partition, long committedOffset, long endOffset, long lag) {}
