/*
 * One page of KafkaTopic rows with the shared Pagination metadata.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record ListTopicsResponse(List<KafkaTopic> data, Pagination pagination) {}
