package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

/** Domain command to create a connection. */
public record CreateKafkaExplorerConnection(
    String name,
    String description,
    String crossId,
    ConnectionTarget target,
    ConnectionSecurity security
) {}
