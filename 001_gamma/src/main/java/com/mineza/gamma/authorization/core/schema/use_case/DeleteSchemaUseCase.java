/*
 * execute looks up the document in the caller's environment, publishes its withdrawal before
 * removing the record, and audits the removal with the old document as before and null as after.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaDeploymentDomainService;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/** Deletes a document and withdraws it from its PDP gateways; false when there is no such document. */
@UseCase
@AllArgsConstructor
public class DeleteSchemaUseCase {

    private final AuthzSchemaRepository repository;
    private final SchemaDeploymentDomainService deployment;
    private final AuthzAuditPort auditPort;

    public record Input(AuthzCallerContext caller, String schemaId) {}

    public record Output(boolean deleted) {}

    public Output execute(Input input) {
        // A missing document returns false early, with no event and no audit entry.
        AuthzSchema schema = repository.findById(input.caller().environmentId(), input.schemaId()).orElse(null);
        if (schema == null) {
            return new Output(false);
        }
        // The withdrawal is published before the record is removed; a document with no targets
        // publishes nothing.
        deployment.undeploy(schema);
        // The audit entry is written whatever deleteById returns.
        boolean deleted = repository.deleteById(schema.environmentId(), schema.id());
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_SCHEMA_DELETED", SchemaDeploymentDomainService.SCHEMA, schema.id(), schema, null));
        return new Output(deleted);
    }
}
