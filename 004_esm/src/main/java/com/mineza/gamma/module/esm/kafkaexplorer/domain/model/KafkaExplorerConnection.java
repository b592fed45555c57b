package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

import java.time.Instant;

import lombok.Builder;

/** A saved Kafka explorer connection of an environment. */
@Builder(toBuilder = true)
public record KafkaExplorerConnection(
    String id,
    String crossId,
    String environmentId,
    String organizationId,
    String name,
    String description,
    ConnectionTarget target,
    ConnectionSecurity security,
    Instant createdAt,
    Instant updatedAt
) {}
