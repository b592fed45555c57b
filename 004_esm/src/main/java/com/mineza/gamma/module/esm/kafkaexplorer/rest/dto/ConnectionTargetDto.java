/*
 * Describes where a connection points, with fields for several kinds of target held in one record
 * next to a type string.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson leaves null components out of serialized JSON, so a target shows only the fields it
 * sets.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ConnectionTargetDto(
        String type,
        String clusterId,
        String connectionCrossId,
        String apiId,
        String planId,
        String subscriptionId,
        String bootstrapServers) {}
