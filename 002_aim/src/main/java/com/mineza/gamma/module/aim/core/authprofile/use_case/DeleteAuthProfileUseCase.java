/*
 * Removes a stored auth profile, then retracts its gateway copies and audits the deletion. execute
 * loads the profile, checks that the actor may manage it, and refuses while any consumer family
 * still references it. Unpublishing and auditing use the snapshot loaded at the start, because the
 * row is gone by then.
 */
package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialConsumers;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialManagementNotAllowedException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialStillReferencedException;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialActor;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialAuditPort;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;

import io.gravitee.apim.core.UseCase;

import java.util.List;
import java.util.UUID;

/** Deletes an auth profile after ownership and consumer-dependency checks. Published gateway copies are removed. */
@UseCase
public class DeleteAuthProfileUseCase {
    private final AuthProfileRepository repository;
    private final CredentialConsumers consumers;
    private final CredentialGrants grants;
    private final CredentialAuditPort audit;

    public DeleteAuthProfileUseCase(
        AuthProfileRepository repository,
        CredentialConsumers consumers,
        CredentialGrants grants,
        CredentialAuditPort audit
    ) {
        this.repository = repository;
        this.consumers = consumers;
        this.grants = grants;
        this.audit = audit;
    }

    public record Input(String organizationId, String environmentId, UUID id, CredentialActor actor) {}

    public void execute(Input input) {
        // An id missing from this environment ends with AuthProfileNotFoundException before the
        // permission check.
        AuthProfile authProfile = repository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new AuthProfileNotFoundException(input.id()));

        if (!authProfile.isManageableBy(input.actor())) {
            throw new CredentialManagementNotAllowedException();
        }

        // Block deletion while any usage family still references it.
        consumers.anyReferencing(input.environmentId(), input.id()).ifPresent(family -> {
            // For the referencing family found, its usage lookup supplies consumer names for the
            // error. The throw escapes the ifPresent lambda, so the delete below never runs.
            List<String> referencingConsumerNames = family
                .usages()
                .findByAuthProfileId(input.environmentId(), input.id())
                .stream()
                .map(CredentialConsumers.ConsumerRef::name)
                .toList();
            throw new CredentialStillReferencedException(family.family(), referencingConsumerNames);
        });

        repository.deleteById(input.environmentId(), input.id());
        // Unpublish only once the row is gone.
        grants.unpublishAfterDelete(authProfile);
        // The audit context takes the actor's user id, and the event carries the pre-deletion
        // snapshot.
        audit.deleted(new AuditContext(input.organizationId(), input.environmentId(), input.actor().userId()), authProfile);
    }
}
