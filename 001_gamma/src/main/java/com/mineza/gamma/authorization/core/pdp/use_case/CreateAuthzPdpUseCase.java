/*
 * Creates a PDP. It first checks targetPdpId, then rejects a second PDP in the environment with
 * the same targetPdpId and normalized tag, then makes sure the normalized tag exists on the host.
 * The saved PDP gets a random UUID, ACTIVE status, and createdAt equal to updatedAt. A DEPLOY
 * event carrying the PDP is then sent to its scope, and an audit entry with no before state is
 * recorded.
 */
package com.mineza.gamma.authorization.core.pdp.use_case;

import com.mineza.gamma.authorization.api.ApimShardingTagPort;
import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.model.CreateAuthzPdpCommand;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.domain.AuthzTags;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;
import com.mineza.gamma.authorization.service.exception.AuthzScopeAlreadyBoundException;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

/** Binds a PDP to {@code targetPdpId} on the gateways of a sharding tag (created in the host when missing). */
@UseCase
@AllArgsConstructor
public class CreateAuthzPdpUseCase {

    private final AuthzPdpRepository repository;
    private final AuthzEventPublisher eventPublisher;
    private final ApimShardingTagPort shardingTags;
    private final AuthzAuditPort auditPort;

    public record Input(AuthzCallerContext caller, CreateAuthzPdpCommand command) {}

    public record Output(AuthzPdp pdp) {}

    public Output execute(Input input) {
        CreateAuthzPdpCommand c = input.command();
        // @ is refused because the scope takes the form targetPdpId@tag, and an @ in the id would
        // make that string ambiguous.
        if (c.targetPdpId() == null || c.targetPdpId().isBlank() || c.targetPdpId().contains("@")) {
            throw new AuthzInvalidArgumentException("targetPdpId must be set and must not contain @");
        }
        // The normalized tag is used for the duplicate check, for ensureTag and for what is
        // stored, so later comparisons all see one form.
        String tag = AuthzTags.normalize(c.tag());
        // Scans every PDP in the environment and normalizes each stored tag again before
        // comparing.
        boolean bound = repository.findAll(c.environmentId()).stream()
            .anyMatch(p -> p.targetPdpId().equals(c.targetPdpId()) && AuthzTags.normalize(p.tag()).equals(tag));
        if (bound) {
            throw new AuthzScopeAlreadyBoundException(c.environmentId(), c.targetPdpId(), tag);
        }
        // Runs before the save, so a failure here leaves no PDP stored and publishes no event.
        shardingTags.ensureTag(input.caller(), tag);
        Instant now = Instant.now();
        AuthzPdp pdp = repository.save(new AuthzPdp(UUID.randomUUID().toString(), c.name(), c.targetPdpId(), tag, c.environmentId(), AuthzPdp.ACTIVE, now, now));
        // The event goes only to this PDP's own scope and carries the saved record.
        eventPublisher.publish(pdp.environmentId(), "PDP", "DEPLOY", pdp.id(), Set.of(AuthzTargetResolver.targetOf(pdp)), pdp);
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_PDP_CREATED", "PDP", pdp.id(), null, pdp));
        return new Output(pdp);
    }
}
