/*
 * One message header as a key and a value, both held as strings.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record KafkaHeader(String key, String value) {}
