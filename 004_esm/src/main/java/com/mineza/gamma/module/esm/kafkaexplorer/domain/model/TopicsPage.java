package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

/** A page of a connection's topics plus the total count. */
public record TopicsPage(List<KafkaTopic> data, long totalCount, int page, int perPage) {}
