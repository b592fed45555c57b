/*
 * Connection view returned to clients; it reuses the ConnectionTargetDto and domain
 * ConnectionSecurity types of the create, update and test requests, and adds creation and update
 * instants.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

import java.time.Instant;

public record ConnectionResponse(
        String id,
        String crossId,
        String name,
        String description,
        ConnectionTargetDto target,
        ConnectionSecurity security,
        Instant createdAt,
        Instant updatedAt) {}
