/*
 * Port that turns what a request names into a ResolvedKafkaConnection. resolve looks up a saved
 * connection or a registered cluster by id. resolveInline takes a target and security given
 * directly, without storing them.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConnectionTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

/** Turns a saved connection, a registered cluster or an unsaved definition into brokers and security to connect with. */
public interface KafkaExplorerConnectionResolver {
    ResolvedKafkaConnection resolve(Input input);

    ResolvedKafkaConnection resolveInline(InlineInput input);

    /** A saved connection ({@code connectionId}) or, when it is blank, a registered cluster ({@code clusterId}). */
    record Input(String clusterId, String connectionId, String environmentId, String organizationId) {}

    record InlineInput(ConnectionTarget target, ConnectionSecurity security, String environmentId, String organizationId) {}
}
