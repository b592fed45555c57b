package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

/** One page of connections plus the total count. */
public record KafkaExplorerConnectionsPage(List<KafkaExplorerConnection> data, long totalCount) {}
