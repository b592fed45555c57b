/*
 * Maps authorization schemas to REST responses in three shapes. The first is a short
 * text-and-timestamp view. The second is a detail view with parse warnings. The third is a meeting
 * view that compares two schemas. The meeting view builds one document per schema through
 * document(), and both documents share the result's unparseable id list. Conflicts and ambiguities
 * are copied into plain response records.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.schema;

import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaDetailResponse;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaMeetingResponse;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaResponse;

public final class AuthzSchemaDtoMapper {

    private AuthzSchemaDtoMapper() {}

    public static AuthzSchemaResponse toDto(AuthzSchema schema) {
        return new AuthzSchemaResponse(schema.text(), schema.updatedAt());
    }

    /**
     * Represents the absence of a schema as empty text with no update timestamp.
     */
    public static AuthzSchemaResponse empty() {
        return new AuthzSchemaResponse("", null);
    }

    public static AuthzSchemaDetailResponse toDetail(AuthzSchema schema, java.util.List<String> warnings,
                                                     boolean parses) {
        // Null warnings become an empty list, so the detail response never carries null there.
        // parses is passed through exactly as the caller computed it.
        return new AuthzSchemaDetailResponse(schema.id(), schema.name(), schema.text(), schema.targets(),
                schema.createdAt(), schema.updatedAt(),
                warnings == null ? java.util.List.of() : warnings, parses);
    }

    public static AuthzSchemaMeetingResponse toMeeting(String environmentId,
                                                       SchemaMeetingDomainService.Meeting meeting) {
        // One unparseable id list serves both documents, and each document checks only its own
        // schema id against it.
        java.util.List<String> unparseable = meeting.result().unparseable();
        return new AuthzSchemaMeetingResponse(
                java.util.List.of(
                        document(environmentId, meeting.first(), unparseable),
                        document(environmentId, meeting.second(), unparseable)),
                meeting.place().describe(),
                // True only when both documents share the same targets and the same environment.
                meeting.first().targets().equals(meeting.second().targets())
                        && meeting.first().environmentId().equals(meeting.second().environmentId()),
                meeting.result().conflicts().stream()
                        .map(c -> new AuthzSchemaMeetingResponse.Conflict(c.kind(), c.key()))
                        .toList(),
                meeting.result().ambiguities().stream()
                        .map(a -> new AuthzSchemaMeetingResponse.Ambiguity(a.kind(), a.bareName(), a.keys()))
                        .toList());
    }

    private static AuthzSchemaMeetingResponse.Document document(String environmentId, AuthzSchema schema,
                                                                java.util.List<String> unparseable) {
        // First target, or null when the schema has none.
        String target = schema.targets().isEmpty() ? null : schema.targets().iterator().next();
        // A schema counts as parsing unless its id appears in the unparseable list. For example,
        // with the list ["s2"], schema "s1" parses and "s2" does not.
        boolean parses = !unparseable.contains(schema.id());
        // Documents from another environment are returned without their id and name.
        if (!schema.environmentId().equals(environmentId)) {
            // The boolean flag is true in this branch and false in the same-environment branch
            // below. It therefore marks a schema whose environment differs from environmentId.
            return new AuthzSchemaMeetingResponse.Document(null, null, target, true, parses);
        }
        return new AuthzSchemaMeetingResponse.Document(schema.id(), schema.name(), target, false, parses);
    }
}
