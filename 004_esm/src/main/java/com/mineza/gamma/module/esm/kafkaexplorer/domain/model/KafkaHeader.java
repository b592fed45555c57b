/*
 * A record header, with its value decoded as UTF-8 text.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record KafkaHeader(String key, String value) {}
