/*
 * The target and security to test, without the name, description or crossId that a create request
 * carries.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

public record TestConnectionRequest(
        ConnectionTargetDto target,
        ConnectionSecurity security) {}
