/*
 * Converts between the REST records of the connection endpoints and the domain connection models,
 * in both directions. Create and update requests become domain commands, stored connections become
 * responses with their security settings redacted, and a page of connections becomes a list
 * response with pagination metadata. Each of these routes its target through one of two overloads
 * that pair a type string ("CLUSTER", "KAFKA_SERVICE", "DIRECT_BROKER") with a domain target
 * class. Inbound targets are checked and dispatched on the string. Outbound targets are
 * pattern-matched on their class. All methods are static and hold no state.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.mapper;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ClusterTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConnectionTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.CreateKafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.DirectBrokerTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnectionsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaServiceTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.UpdateKafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConnectionResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConnectionTargetDto;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.CreateConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListConnectionsResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.Pagination;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.UpdateConnectionRequest;

import java.util.List;

public final class KafkaExplorerConnectionDtoMapper {

    private KafkaExplorerConnectionDtoMapper() {
    }

    /**
     * The target goes through the validating overload, so a missing or unknown target type throws
     * KafkaExplorerConnectionException and no command is built. Security settings are passed on
     * unchanged.
     */
    public static CreateKafkaExplorerConnection map(final CreateConnectionRequest request) {
        return new CreateKafkaExplorerConnection(
                request.name(),
                request.description(),
                request.crossId(),
                map(request.target()),
                request.security()
        );
    }

    /**
     * Unlike create, no crossId is carried. Because the target overload rejects a null target, an
     * update request must always include a target with a valid type.
     */
    public static UpdateKafkaExplorerConnection map(final UpdateConnectionRequest request) {
        return new UpdateKafkaExplorerConnection(
                request.name(),
                request.description(),
                map(request.target()),
                request.security()
        );
    }

    /**
     * Security is exposed only through its redacted() form, and a connection without security
     * keeps null. A null target comes back as null through the outbound overload's null case.
     */
    public static ConnectionResponse map(final KafkaExplorerConnection connection) {
        return new ConnectionResponse(
                connection.id(),
                connection.crossId(),
                connection.name(),
                connection.description(),
                map(connection.target()),
                connection.security() == null ? null : connection.security().redacted(),
                connection.createdAt(),
                connection.updatedAt()
        );
    }

    /**
     * The page count is the ceiling of totalCount / perPage. For example, 45 connections at 20 per
     * page gives 2.25, which becomes 3 pages. The fourth Pagination value is the item count of
     * this page only. With perPage 0 the double division gives Infinity, which the int cast turns
     * into Integer.MAX_VALUE, or NaN (cast to 0) when totalCount is also 0.
     */
    public static ListConnectionsResponse map(final KafkaExplorerConnectionsPage connectionsPage, final int page, final int perPage) {
        final List<ConnectionResponse> data =
                connectionsPage.data().stream().map(KafkaExplorerConnectionDtoMapper::map).toList();

        return new ListConnectionsResponse(
                data,
                new Pagination(
                        page, perPage,
                        (int) Math.ceil((double) connectionsPage.totalCount() / perPage),
                        data.size(),
                        connectionsPage.totalCount()
                )
        );
    }

    /**
     * The type match is exact and case-sensitive, so "cluster" falls to the default and is
     * rejected. Fields that belong to the other target kinds are ignored. For example, a
     * DIRECT_BROKER target keeps only bootstrapServers.
     */
    public static ConnectionTarget map(final ConnectionTargetDto target) {
        if (target == null || target.type() == null) {
            throw new KafkaExplorerConnectionException(
                    "target.type is required (CLUSTER, KAFKA_SERVICE or DIRECT_BROKER)",
                    KafkaExplorerConnectionException.Code.INVALID_PARAMETERS
            );
        }
        return switch (target.type()) {
            case "CLUSTER" -> new ClusterTarget(target.clusterId(), target.connectionCrossId());
            case "KAFKA_SERVICE" -> new KafkaServiceTarget(target.apiId(), target.planId(), target.subscriptionId());
            case "DIRECT_BROKER" -> new DirectBrokerTarget(target.bootstrapServers());
            default -> throw new KafkaExplorerConnectionException(
                    "Unknown target.type [" + target.type() + "]",
                    KafkaExplorerConnectionException.Code.INVALID_PARAMETERS
            );
        };
    }

    /**
     * The switch has no default branch, so it compiles only while these three classes cover every
     * ConnectionTarget subtype. A new target kind therefore needs a case here as well as in the
     * inbound overload. Slots that the target kind does not use are set to null.
     */
    static ConnectionTargetDto map(final ConnectionTarget target) {
        return switch (target) {
            case null -> null;
            case ClusterTarget clusterTarget ->
                    new ConnectionTargetDto("CLUSTER", clusterTarget.clusterId(), clusterTarget.connectionCrossId(), null, null, null, null);
            case KafkaServiceTarget kafkaServiceTarget ->
                    new ConnectionTargetDto("KAFKA_SERVICE", null, null, kafkaServiceTarget.apiId(), kafkaServiceTarget.planId(), kafkaServiceTarget.subscriptionId(), null);
            case DirectBrokerTarget directBrokerTarget ->
                    new ConnectionTargetDto("DIRECT_BROKER", null, null, null, null, null, directBrokerTarget.bootstrapServers());
        };
    }
}
