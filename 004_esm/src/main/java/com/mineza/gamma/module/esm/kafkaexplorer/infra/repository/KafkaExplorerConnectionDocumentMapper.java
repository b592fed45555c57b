package com.mineza.gamma.module.esm.kafkaexplorer.infra.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ClusterTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConnectionTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.DirectBrokerTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaServiceTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

/** Maps a connection to its stored form and back; {@code type} names the target class of {@code definition.target}. */
final class KafkaExplorerConnectionDocumentMapper {

    private KafkaExplorerConnectionDocumentMapper() {}

    /**
     * Example: a DirectBrokerTarget gives type DIRECT_BROKER and a definition of the form
     * {"target":{...},"security":...}. Ids, names and timestamps are passed across unchanged.
     */
    static KafkaExplorerConnectionDocument toDocument(KafkaExplorerConnection connection, ObjectMapper objectMapper) {
        ObjectNode definition = objectMapper.createObjectNode();
        definition.set("target", objectMapper.valueToTree(connection.target()));
        definition.set("security", objectMapper.valueToTree(connection.security()));
        return KafkaExplorerConnectionDocument
            .builder()
            .id(connection.id())
            .crossId(connection.crossId())
            .environmentId(connection.environmentId())
            .organizationId(connection.organizationId())
            .name(connection.name())
            .description(connection.description())
            .type(type(connection.target()))
            .definition(definition.toString())
            .createdAt(connection.createdAt())
            .updatedAt(connection.updatedAt())
            .build();
    }

    static KafkaExplorerConnection toDomain(KafkaExplorerConnectionDocument document, ObjectMapper objectMapper) {
        try {
            JsonNode definition = objectMapper.readTree(document.getDefinition());
            // treeToValue needs a concrete class, so the target cannot be read without this
            // switch. A fourth target kind must be added here by hand, while type() below stops
            // compiling until it covers the new kind.
            Class<? extends ConnectionTarget> targetClass = switch (document.getType()) {
                case "CLUSTER" -> ClusterTarget.class;
                case "KAFKA_SERVICE" -> KafkaServiceTarget.class;
                case "DIRECT_BROKER" -> DirectBrokerTarget.class;
                default -> throw new IllegalStateException("Unknown connection type [" + document.getType() + "]");
            };
            return KafkaExplorerConnection
                .builder()
                .id(document.getId())
                .crossId(document.getCrossId())
                .environmentId(document.getEnvironmentId())
                .organizationId(document.getOrganizationId())
                .name(document.getName())
                .description(document.getDescription())
                .target(objectMapper.treeToValue(definition.get("target"), targetClass))
                .security(objectMapper.treeToValue(definition.get("security"), ConnectionSecurity.class))
                .createdAt(document.getCreatedAt())
                .updatedAt(document.getUpdatedAt())
                .build();
        } catch (JsonProcessingException | RuntimeException e) {
            // Every failure becomes one TECHNICAL error that carries the row id, so callers see a
            // single exception kind. This covers malformed JSON, an unknown type and a target that
            // does not bind.
            throw new KafkaExplorerConnectionException(
                "Unreadable kafka explorer connection [" + document.getId() + "]",
                KafkaExplorerConnectionException.Code.TECHNICAL,
                e
            );
        }
    }

    private static String type(ConnectionTarget target) {
        // A pattern switch with no default compiles only when it covers every ConnectionTarget
        // subtype, so these three cases are exhaustive.
        return switch (target) {
            case ClusterTarget c -> "CLUSTER";
            case KafkaServiceTarget k -> "KAFKA_SERVICE";
            case DirectBrokerTarget d -> "DIRECT_BROKER";
        };
    }
}
