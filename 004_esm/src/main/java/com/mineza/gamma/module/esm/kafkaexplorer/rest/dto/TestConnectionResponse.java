/*
 * Test result holding a cluster id and a primitive broker count.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record TestConnectionResponse(String clusterId, int brokerCount) {}
