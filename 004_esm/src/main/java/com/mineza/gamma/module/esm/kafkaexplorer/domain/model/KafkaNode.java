/*
 * A broker address; null is used in place of an unknown node.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

public record KafkaNode(int id, String host, int port) {}
