package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

/** A topic's full detail: its layout ({@link #partitions}) and {@linkplain #configs configuration}. */
public record TopicDetail(String name, boolean internal, List<TopicPartitionDetail> partitions, List<TopicConfigEntry> configs) {}
