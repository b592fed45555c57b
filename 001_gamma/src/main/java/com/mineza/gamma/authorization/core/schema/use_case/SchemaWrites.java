/*
 * write runs its checks in a fixed order. Targets must name known PDP gateways and be held by no
 * other document, and then the text is parsed. Text that parses must merge cleanly with every
 * document it meets, and its ambiguities become warnings. Only then does write save, deploy or
 * withdraw, and audit, so a failed check leaves storage and gateways untouched.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaDeploymentDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaTargetDomainService;
import com.mineza.gamma.authorization.core.schema.exception.AuthzSchemaNotFoundException;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import java.util.ArrayList;
import java.util.List;

/** The write path shared by the schema use cases: place, compose, save, publish and audit one document. */
final class SchemaWrites {

    private SchemaWrites() {}

    record Written(AuthzSchema schema, List<String> warnings, boolean parses) {}

    /**
     * A document that does not parse is saved but not published, and its errors come back as warnings.
     * One that parses must be composable with the documents it meets.
     */
    static Written write(
        AuthzCallerContext caller,
        AuthzSchema before,
        AuthzSchema after,
        AuthzSchemaRepository repository,
        AuthzSchemaParser parser,
        SchemaTargetDomainService targets,
        SchemaMeetingDomainService meetings,
        SchemaDeploymentDomainService deployment,
        AuthzAuditPort auditPort
    ) {
        targets.requireKnown(after.environmentId(), after.targets());
        targets.requireFree(after.environmentId(), after.id(), after.targets());
        AuthzSchemaParser.Result parsed = parser.parse(after.text());
        // Warnings start as the parser's warnings when the text parses, or its errors when it does
        // not; copying them lets meeting ambiguities be added.
        List<String> warnings = new ArrayList<>(parsed.parses() ? parsed.warnings() : parsed.errors());
        if (parsed.parses()) {
            meetings.requireComposable(after);
            // Each ambiguity adds one message, such as "on PDP p1 the bare name X is ambiguous:
            // k1, k2".
            meetings.meetingsOf(after).forEach(m -> m.result().ambiguities().forEach(a ->
                warnings.add("on " + m.place().describe() + " the bare name " + a.bareName() + " is ambiguous: " + String.join(", ", a.keys()))));
        }
        AuthzSchema saved = repository.save(after);
        if (parsed.parses()) {
            deployment.deploy(before, saved);
        } else if (before != null) {
            deployment.undeploy(before);
        }
        String event = before == null ? "AUTHZ_SCHEMA_CREATED" : "AUTHZ_SCHEMA_UPDATED";
        // The audit entry is recorded whether or not the text parsed.
        auditPort.record(AuthzAuditEntry.of(caller, event, SchemaDeploymentDomainService.SCHEMA, saved.id(), before, saved));
        return new Written(saved, warnings, parsed.parses());
    }

    static AuthzSchema require(AuthzSchemaRepository repository, String environmentId, String id) {
        return repository.findById(environmentId, id).orElseThrow(() -> new AuthzSchemaNotFoundException(environmentId, id));
    }
}
