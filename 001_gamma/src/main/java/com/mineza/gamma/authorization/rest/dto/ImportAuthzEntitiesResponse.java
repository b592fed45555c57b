package com.mineza.gamma.authorization.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * What an import reported: the row table, the relations each row carries, and whether the
 * store was written to.
 *
 * @param outcome        whether this was only a preview, or a write
 * @param format         the detected format (RAW or NATIVE)
 * @param planHash       the hash a write must carry back
 * @param blockingErrors the document-level errors that stop a write
 * @param rows           the entity rows the document names
 * @param result         the store verdicts
 */
public record ImportAuthzEntitiesResponse(
    @Schema(allowableValues = {"PREVIEW", "IMPORTED", "PLAN_CHANGED", "BLOCKED"}) String outcome,
    @Schema(allowableValues = {"RAW", "NATIVE"}) String format,
    String planHash,
    List<String> blockingErrors,
    List<Row> rows,
    List<Stub> stubs,
    BulkAuthzEntityResponse result,
    List<String> unchanged,
    List<String> skipped
) {

    /** One entity row as the import saw and resolved it. */
    @Schema(name = "ImportAuthzEntitiesRow")
    public record Row(
        @Schema(description = "0-based position of the entity in the file (the duplicate and conflict messages count positions from 1)")
        int index,
        String sourceType,
        String sourceId,
        String entityId,
        String entityType,
        @Schema(allowableValues = {"PRINCIPAL", "RESOURCE"}) String kind,
        @Schema(allowableValues = {"OVERRIDE", "FILE", "EXISTING", "TYPE", "DEFAULT"}) String kindSource,
        @Schema(allowableValues = {"NEW", "REPLACE", "CONFLICT", "DUPLICATE", "INVALID", "SKIPPED_OWNED", "SKIPPED_ACTION"})
        String status,
        String message,
        List<Relation> relations
    ) {}

    /** One relation of one row, resolved against the file and the store. */
    @Schema(name = "ImportAuthzEntitiesRelation")
    public record Relation(
        String attribute,
        String targetType,
        String targetId,
        @Schema(allowableValues = {"IN_FILE", "IN_STORE", "STUB", "DANGLING"}) String state,
        boolean pointsAtRenamedRow,
        String message
    ) {}

    /** A node the file references but the store has never seen. */
    @Schema(name = "ImportAuthzEntitiesStub")
    public record Stub(
        String entityType,
        String entityId,
        @Schema(allowableValues = {"PRINCIPAL", "RESOURCE"}) String kind,
        @Schema(allowableValues = {"OVERRIDE", "FILE", "EXISTING", "TYPE", "DEFAULT"}) String kindSource
    ) {}
}
