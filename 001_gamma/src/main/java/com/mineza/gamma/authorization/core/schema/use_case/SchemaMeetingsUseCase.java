/*
 * execute picks the documents: one required by id, or all in the environment. It optionally places
 * each on the given target, asks SchemaMeetingDomainService for its meetings, and keeps each
 * unordered pair of documents only once.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaTargetDomainService;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each pair of documents composed on one PDP. With {@code documentId}, only that document's meetings; with
 * {@code target}, the document (or every document) as if placed on that PDP gateway.
 */
@UseCase
@AllArgsConstructor
public class SchemaMeetingsUseCase {

    private final AuthzSchemaRepository repository;
    private final SchemaTargetDomainService targets;
    private final SchemaMeetingDomainService meetings;

    public record Input(String environmentId, String documentId, String target) {}

    public record Output(List<SchemaMeetingDomainService.Meeting> meetings) {}

    public Output execute(Input input) {
        String env = input.environmentId();
        if (input.target() != null) {
            // A given target is checked against the environment's PDP gateways first, so an
            // unknown one fails with invalid-argument.
            targets.requireKnown(env, Set.of(input.target()));
        }
        List<AuthzSchema> documents = input.documentId() != null ? List.of(SchemaWrites.require(repository, env, input.documentId())) : repository.findAll(env);
        List<SchemaMeetingDomainService.Meeting> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (AuthzSchema document : documents) {
            // withTargets replaces every target with the single given one; the stored document is
            // left as it is.
            AuthzSchema placed = input.target() == null ? document : document.withTargets(Set.of(input.target()));
            for (SchemaMeetingDomainService.Meeting meeting : meetings.meetingsOf(placed)) {
                String pair = pairKey(meeting.first().id(), meeting.second().id());
                // Without this check, a pair A and B would be listed once from A and again from B
                // when all documents are scanned; the first meeting found is kept.
                if (seen.add(pair)) {
                    found.add(meeting);
                }
            }
        }
        return new Output(found);
    }

    private static String pairKey(String a, String b) {
        // Sorting the two ids makes the key independent of order: ("b", "a") and ("a", "b") both
        // give "a|b".
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }
}
