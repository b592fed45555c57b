/*
 * Applies a partial update to a stored policy and republishes it if it is deployed. execute loads
 * the current policy and validates only the fields the command supplies. It then saves a new
 * AuthzPolicy that copies id, kind, policy type, entity id, status and createdAt from the stored
 * one, and takes name, text and targets from the command when present. An audit entry with both
 * versions is always recorded last.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzPolicyTextValidator;
import com.mineza.gamma.authorization.core.policy.domain_service.PolicyDeploymentDomainService;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.model.UpdateAuthzPolicyCommand;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;

/** Changes name, text or targets (a null field is kept); a deployed policy is published again. */
@UseCase
@AllArgsConstructor
public class UpdateAuthzPolicyUseCase {

    private final AuthzPolicyRepository repository;
    private final AuthzTargetResolver targetResolver;
    private final AuthzAuditPort auditPort;
    private final PolicyDeploymentDomainService deployment;
    private final AuthzPolicyTextValidator textValidator;

    public record Input(AuthzCallerContext caller, String id, UpdateAuthzPolicyCommand command) {}

    public record Output(AuthzPolicy policy) {}

    public Output execute(Input input) {
        String env = input.caller().environmentId();
        // Loading first makes an unknown id fail with not-found before any validation runs.
        AuthzPolicy before = PolicyTexts.require(repository, env, input.id());
        UpdateAuthzPolicyCommand c = input.command();
        // Only the fields the command changes are validated, so the stored text and targets are
        // not checked again.
        if (c.policyText() != null) {
            PolicyTexts.requireParses(textValidator, c.policyText());
        }
        if (c.targets() != null) {
            targetResolver.validateTargets(env, c.targets());
        }
        // Unlike text and targets, a blank name also counts as absent: a name of "   " keeps the
        // stored name, while "a" replaces it.
        AuthzPolicy after = repository.save(
            new AuthzPolicy(
                before.id(),
                c.name() == null || c.name().isBlank() ? before.name() : c.name(),
                before.kind(),
                before.policyType(),
                before.entityId(),
                c.policyText() == null ? before.policyText() : c.policyText(),
                before.status(),
                env,
                before.createdAt(),
                Instant.now(),
                c.targets() == null ? before.targets() : c.targets()
            )
        );
        // Status is copied from the stored policy, so an update never changes whether the policy
        // is deployed; redeploy receives both the old and the saved version.
        if (after.status() == AuthzPolicyStatus.DEPLOYED) {
            deployment.redeploy(before, after);
        }
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_POLICY_UPDATED", PolicyDeploymentDomainService.POLICY, after.id(), before, after));
        return new Output(after);
    }
}
