/*
 * Identifies the cluster and the connection to describe, both as plain strings.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record DescribeClusterRequest(String clusterId, String connectionId) {}
