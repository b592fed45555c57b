/*
 * Pairs the fetched messages with a separate int count; the record does not tie totalFetched to
 * the size of the list.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record BrowseMessagesResponse(List<KafkaMessage> data, int totalFetched) {}
