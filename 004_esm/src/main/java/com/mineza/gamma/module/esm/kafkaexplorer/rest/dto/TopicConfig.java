/*
 * One config entry with its value, its source, and read-only and sensitive flags;
 * DescribeBrokerResponse reuses it for its configs.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record TopicConfig(String name, String value, String source, boolean readOnly, boolean sensitive) {}
