/*
 * One page of ConsumerGroupSummary rows with the shared Pagination metadata.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record ListConsumerGroupsResponse(List<ConsumerGroupSummary> data, Pagination pagination) {}
