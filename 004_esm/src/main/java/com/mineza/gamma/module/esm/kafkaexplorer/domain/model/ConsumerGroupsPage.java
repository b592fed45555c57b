package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

/** A page of a connection's consumer groups plus the total count. */
public record ConsumerGroupsPage(List<ConsumerGroup> data, long totalCount, int page, int perPage) {}
