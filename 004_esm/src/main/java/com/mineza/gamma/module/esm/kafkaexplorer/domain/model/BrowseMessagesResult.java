/*
 * Messages kept after filtering, plus how many records were read in total.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record BrowseMessagesResult(List<KafkaMessage> messages, int totalFetched) {}
