/*
 * Body for creating a connection; unlike UpdateConnectionRequest it carries a crossId, and it
 * shares its target and security types with ConnectionResponse.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

public record CreateConnectionRequest(
        String name,
        String description,
        String crossId,
        ConnectionTargetDto target,
        ConnectionSecurity security) {}
