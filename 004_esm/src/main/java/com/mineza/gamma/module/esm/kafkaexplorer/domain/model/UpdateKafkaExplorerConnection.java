package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

/**
 * Domain command to update a connection.
 *
 * @param name        display name
 * @param description optional description
 * @param target      connection target
 * @param security    optional security settings
 */
public record UpdateKafkaExplorerConnection(
    String name,
    String description,
    ConnectionTarget target,
    ConnectionSecurity security
) {}
