/*
 * Applies an edit to a stored authorization schema. It loads the current schema and builds a
 * replacement that keeps the id, environment and creation time. It takes the command's name, text
 * and targets where given and always sets a fresh update time. It then hands the before and after
 * pair to SchemaWrites.write, which does the storing and reporting through the listed
 * collaborators; the output simply repeats what that write returned.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaDeploymentDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaTargetDomainService;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.model.UpdateAuthzSchemaCommand;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.List;

@UseCase
@AllArgsConstructor
public class UpdateSchemaUseCase {

    private final AuthzSchemaRepository repository;
    private final AuthzSchemaParser parser;
    private final SchemaTargetDomainService targets;
    private final SchemaMeetingDomainService meetings;
    private final SchemaDeploymentDomainService deployment;
    private final AuthzAuditPort auditPort;

    public record Input(AuthzCallerContext caller, UpdateAuthzSchemaCommand command) {}

    public record Output(AuthzSchema schema, List<String> warnings, boolean parses) {}

    public Output execute(Input input) {
        UpdateAuthzSchemaCommand c = input.command();
        // The stored schema is the base for every field the command leaves out, so it must be read
        // before the replacement is built.
        AuthzSchema before = SchemaWrites.require(repository, c.environmentId(), c.schemaId());
        // Merge rules: a null or blank name keeps the old name, while text and targets fall back
        // only on null. So name "  " keeps the stored name, but an empty schema string or an empty
        // targets list replaces the stored value.
        AuthzSchema after = new AuthzSchema(
            before.id(),
            c.name() == null || c.name().isBlank() ? before.name() : c.name(),
            c.schema() == null ? before.text() : c.schema(),
            before.environmentId(),
            c.targets() == null ? before.targets() : c.targets(),
            before.createdAt(),
            Instant.now()
        );
        // All persistence, parsing and audit side effects happen inside this shared call; this use
        // case only prepares the pair.
        SchemaWrites.Written w = SchemaWrites.write(input.caller(), before, after, repository, parser, targets, meetings, deployment, auditPort);
        return new Output(w.schema(), w.warnings(), w.parses());
    }
}
