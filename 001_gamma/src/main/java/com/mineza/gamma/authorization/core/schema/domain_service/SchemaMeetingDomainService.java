/*
 * Finds where a schema document shares a PDP with other documents of its environment and checks
 * that each pair merges cleanly. meetingsOf gets from SchemaTargetDomainService the documents on
 * any PDP of the schema's targets, skips the schema itself, and merges each remaining document
 * with it. requireComposable turns the first unclean merge into a conflict. The schema need not be
 * saved, so a document can be checked before it is stored.
 */
package com.mineza.gamma.authorization.core.schema.domain_service;

import com.mineza.gamma.authorization.core.schema.exception.AuthzSchemaConflictException;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.service.SchemaMerge;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/** Two documents meet when they are placed on the same PDP (under different tags); a PDP composes them. */
@DomainService
@AllArgsConstructor
public class SchemaMeetingDomainService {

    private final AuthzSchemaRepository schemaRepository;
    private final SchemaTargetDomainService targets;
    private final SchemaMerge merge;

    public record Place(String pdp) {
        public String describe() {
            return "PDP " + pdp;
        }
    }

    public record Meeting(AuthzSchema first, AuthzSchema second, Place place, SchemaMerge.Result result) {}

    /** The meetings of {@code schema} (saved or not) with the other documents of the environment. */
    public List<Meeting> meetingsOf(AuthzSchema schema) {
        List<Meeting> meetings = new ArrayList<>();
        for (AuthzSchema other : targets.composedWith(schema.environmentId(), schema.targets())) {
            // Comparing ids skips the stored copy of this same document, which composedWith
            // returns when the schema is already saved.
            if (other.id().equals(schema.id())) {
                continue;
            }
            // The meeting is placed at the first PDP of the other document that the schema also
            // uses. composedWith only returns documents that share a PDP, so orElseThrow does not
            // fire. For example, other on {p1@x} and schema on {p1@y} give place p1.
            String pdp = other.targets().stream().map(SchemaTargetDomainService::pdpOf)
                .filter(p -> schema.targets().stream().map(SchemaTargetDomainService::pdpOf).anyMatch(p::equals))
                .findFirst().orElseThrow();
            meetings.add(new Meeting(schema, other, new Place(pdp), merge.merge(List.of(schema, other))));
        }
        return meetings;
    }

    /** @throws AuthzSchemaConflictException when the document is declared differently from one it is composed with */
    public void requireComposable(AuthzSchema schema) {
        for (Meeting meeting : meetingsOf(schema)) {
            if (!meeting.result().clean()) {
                throw new AuthzSchemaConflictException("on " + meeting.place().describe() + " the document is declared differently from '"
                    + meeting.second().name() + "': " + meeting.result().conflicts());
            }
        }
    }

    public List<AuthzSchema> all(String environmentId) {
        return schemaRepository.findAll(environmentId);
    }
}
