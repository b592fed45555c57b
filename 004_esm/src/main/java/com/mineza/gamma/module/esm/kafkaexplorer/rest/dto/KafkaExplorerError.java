package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

/** Structured API error with a user-facing message and a technical code. */
public record KafkaExplorerError(String message, String technicalCode) {}
