/*
 * Holds one stored connection row as an immutable value made through its builder; the mapper fills
 * it from a domain connection and reads it back, and it holds no logic of its own.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.repository;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;

/** A stored connection: its columns, with the target and security kept as JSON in {@code definition}. */
@Getter
@Builder
public class KafkaExplorerConnectionDocument {

    private final String id;
    private final String crossId;
    private final String environmentId;
    private final String organizationId;
    private final String name;
    private final String description;
    /** CLUSTER, KAFKA_SERVICE or DIRECT_BROKER. */
    private final String type;
    /**
     * JSON object text with a target key and a security key.
     */
    private final String definition;
    private final Instant createdAt;
    private final Instant updatedAt;
}
