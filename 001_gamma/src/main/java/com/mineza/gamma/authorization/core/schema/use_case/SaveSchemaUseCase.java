/*
 * execute parses the new text first, then finds the legacy document through
 * GetSchemaUseCase.legacy. It either creates one named "schema" with no targets, or copies the old
 * one with the new text. It then checks composition, saves, deploys against the old version, and
 * audits a create or an update. Unlike SchemaWrites.write, it refuses text that does not parse and
 * runs no target checks.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaDeploymentDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

/** Replaces the text of the environment's single schema of the older API; a text that does not parse is refused. */
@UseCase
@AllArgsConstructor
public class SaveSchemaUseCase {

    private final AuthzSchemaRepository repository;
    private final AuthzSchemaParser parser;
    private final SchemaMeetingDomainService meetings;
    private final SchemaDeploymentDomainService deployment;
    private final AuthzAuditPort auditPort;

    public record Input(AuthzCallerContext caller, String schema) {}

    public record Output(AuthzSchema schema) {}

    public Output execute(Input input) {
        AuthzSchemaParser.Result parsed = parser.parse(input.schema());
        // Parsing comes before any lookup, so text that does not parse changes nothing and
        // publishes nothing.
        if (!parsed.parses()) {
            throw new AuthzInvalidArgumentException("schema does not parse: " + String.join("; ", parsed.errors()));
        }
        String env = input.caller().environmentId();
        AuthzSchema before = GetSchemaUseCase.legacy(repository, env).orElse(null);
        Instant now = Instant.now();
        // An existing document keeps its id, name, targets and createdAt; only the text and
        // updatedAt change.
        AuthzSchema after = before == null
            ? new AuthzSchema(UUID.randomUUID().toString(), "schema", input.schema(), env, Set.of(), now, now)
            : new AuthzSchema(before.id(), before.name(), input.schema(), env, before.targets(), before.createdAt(), now);
        meetings.requireComposable(after);
        AuthzSchema saved = repository.save(after);
        // The targets are unchanged or, for a new document, there is no before, so deploy
        // withdraws nothing here.
        deployment.deploy(before, saved);
        auditPort.record(AuthzAuditEntry.of(input.caller(), before == null ? "AUTHZ_SCHEMA_CREATED" : "AUTHZ_SCHEMA_UPDATED", SchemaDeploymentDomainService.SCHEMA, saved.id(), before, saved));
        return new Output(saved);
    }
}
