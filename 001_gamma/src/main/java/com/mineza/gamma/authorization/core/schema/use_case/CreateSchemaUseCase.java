/*
 * Creates a schema document. execute builds a new AuthzSchema with a random UUID and one instant
 * for both timestamps, then gives it to SchemaWrites.write with no previous version. write
 * validates placement, parses the text, checks composition, saves, deploys and audits. The output
 * repeats write's result, including the warnings and whether the text parsed.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaDeploymentDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaTargetDomainService;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.model.CreateAuthzSchemaCommand;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

@UseCase
@AllArgsConstructor
public class CreateSchemaUseCase {

    private final AuthzSchemaRepository repository;
    private final AuthzSchemaParser parser;
    private final SchemaTargetDomainService targets;
    private final SchemaMeetingDomainService meetings;
    private final SchemaDeploymentDomainService deployment;
    private final AuthzAuditPort auditPort;

    public record Input(AuthzCallerContext caller, CreateAuthzSchemaCommand command) {}

    public record Output(AuthzSchema schema, List<String> warnings, boolean parses) {}

    public Output execute(Input input) {
        CreateAuthzSchemaCommand c = input.command();
        Instant now = Instant.now();
        // The environment is taken from the command, not from the caller context.
        AuthzSchema after = new AuthzSchema(UUID.randomUUID().toString(), c.name(), c.schema(), c.environmentId(), c.targets(), now, now);
        // Passing null as the previous version makes write record a create event and skip
        // withdrawing any old targets.
        SchemaWrites.Written w = SchemaWrites.write(input.caller(), null, after, repository, parser, targets, meetings, deployment, auditPort);
        return new Output(w.schema(), w.warnings(), w.parses());
    }
}
