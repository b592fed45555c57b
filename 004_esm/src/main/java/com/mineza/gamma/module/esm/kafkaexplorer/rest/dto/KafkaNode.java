/*
 * A node's id, host and port; the same record serves as controller, coordinator, leader and
 * replica references.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record KafkaNode(int id, String host, int port) {}
