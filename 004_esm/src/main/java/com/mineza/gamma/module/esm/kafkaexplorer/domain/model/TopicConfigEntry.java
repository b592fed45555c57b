/*
 * One topic configuration entry: name, value, source, read-only and sensitive flags.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record TopicConfigEntry(String name, String value, String source, boolean readOnly, boolean sensitive) {}
