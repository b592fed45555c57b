/*
 * A consumed record whose key, value and headers are decoded as UTF-8; null stays null.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record KafkaMessage(int partition, long offset, long timestamp, String key, String value, List<KafkaHeader> headers) {}
