/*
 * Deletes a PDP in a fixed order. It looks the PDP up in the caller's environment, withdraws its
 * scope through the cascade service, deletes the record, publishes an UNDEPLOY event for its
 * scope, and then audits with the old PDP as the before state. A missing PDP returns false with no
 * other effect.
 */
package com.mineza.gamma.authorization.core.pdp.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.pdp.domain_service.PdpScopeCascadeDomainService;
import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Set;

/** Deletes a PDP after withdrawing its scope from what targets it; false when there is no such PDP. */
@UseCase
@AllArgsConstructor
public class DeleteAuthzPdpUseCase {

    private final AuthzPdpRepository repository;
    private final AuthzEventPublisher eventPublisher;
    private final PdpScopeCascadeDomainService cascade;
    private final AuthzAuditPort auditPort;

    public record Input(AuthzCallerContext caller, String id) {}

    public record Output(boolean deleted) {}

    public Output execute(Input input) {
        AuthzPdp pdp = repository.findById(input.caller().environmentId(), input.id()).orElse(null);
        if (pdp == null) {
            return new Output(false);
        }
        // The cascade runs while the PDP record still exists; if the cascade throws, the PDP is
        // not deleted and no event or audit follows.
        cascade.withdraw(input.caller(), pdp);
        boolean deleted = repository.deleteById(pdp.environmentId(), pdp.id());
        eventPublisher.publish(pdp.environmentId(), "PDP", "UNDEPLOY", pdp.id(), Set.of(AuthzTargetResolver.targetOf(pdp)), null);
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_PDP_DELETED", "PDP", pdp.id(), pdp, null));
        // Reports the repository's delete result, not the outcome of the earlier lookup.
        return new Output(deleted);
    }
}
