/*
 * Checks and queries where schema documents sit. A target is a PDP id, optionally followed by "@"
 * and a tag. requireKnown compares targets with the environment's PDP gateways, requireFree stops
 * two documents from holding the same target, and composedWith collects the documents on the same
 * PDP whatever their tag. pdpOf is the shared rule that strips the tag.
 */
package com.mineza.gamma.authorization.core.schema.domain_service;

import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.core.schema.exception.AuthzSchemaConflictException;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import io.gravitee.apim.core.DomainService;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

/** Where schema documents are placed: each target names a PDP gateway, and a gateway holds one document. */
@DomainService
@AllArgsConstructor
public class SchemaTargetDomainService {

    private final AuthzPdpRepository pdpRepository;
    private final AuthzSchemaRepository schemaRepository;

    /** @throws AuthzInvalidArgumentException when a target names no PDP gateway of the environment */
    public void requireKnown(String environmentId, Set<String> targets) {
        // Known targets are built with AuthzTargetResolver.targetOf from the environment's PDP
        // records, so a target must match that form exactly.
        Set<String> known = Set.copyOf(pdpRepository.findAll(environmentId).stream().map(AuthzTargetResolver::targetOf).toList());
        for (String target : targets) {
            if (!known.contains(target)) {
                throw new AuthzInvalidArgumentException("target '" + target + "' names no PDP gateway of this environment");
            }
        }
    }

    /** @throws AuthzSchemaConflictException when another document already holds one of the targets */
    public void requireFree(String environmentId, String schemaId, Set<String> targets) {
        for (AuthzSchema other : schemaRepository.findAll(environmentId)) {
            // The document's own id is excluded, so saving it on targets it already holds is no
            // conflict; an empty target set never conflicts.
            if (!other.id().equals(schemaId) && other.targets().stream().anyMatch(targets::contains)) {
                throw new AuthzSchemaConflictException("the PDP gateway " + other.targets().stream().filter(targets::contains).findFirst().orElseThrow()
                    + " already holds the schema document '" + other.name() + "'");
            }
        }
    }

    /** The PDP a target belongs to: the {@code targetPdpId} before the {@code @}. */
    public static String pdpOf(String target) {
        int at = target.indexOf('@');
        // For example, "pdp1@blue" gives "pdp1", and "pdp1" without "@" is returned whole.
        return at < 0 ? target : target.substring(0, at);
    }

    /** The documents placed on the PDP of one of the given targets. */
    public List<AuthzSchema> composedWith(String environmentId, Set<String> targets) {
        // Matching uses only the PDP: a document on "p1@a" is returned for targets {"p1@b"}. The
        // result can include the document the targets came from.
        Set<String> pdps = Set.copyOf(targets.stream().map(SchemaTargetDomainService::pdpOf).toList());
        return schemaRepository.findAll(environmentId).stream()
            .filter(s -> s.targets().stream().map(SchemaTargetDomainService::pdpOf).anyMatch(pdps::contains))
            .toList();
    }
}
