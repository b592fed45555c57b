/*
 * Names a cluster, a connection and a broker; brokerId is a boxed Integer, so it may be null.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record DescribeBrokerRequest(
        String clusterId,
        String connectionId,
        Integer brokerId) {}
