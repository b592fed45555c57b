/*
 * Has the same fields as CreateConnectionRequest except crossId, so this record offers no way to
 * change it.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

public record UpdateConnectionRequest(
        String name,
        String description,
        ConnectionTargetDto target,
        ConnectionSecurity security) {}
