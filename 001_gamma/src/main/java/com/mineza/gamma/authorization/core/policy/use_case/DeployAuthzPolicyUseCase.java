/*
 * Moves a policy to DEPLOYED. The stored text must still parse; the new status and updatedAt are
 * then saved, and the deployment service validates the targets and publishes the policy to them.
 * Running it on a policy that is already deployed repeats the save and the event. The audit entry
 * holds both states.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzPolicyTextValidator;
import com.mineza.gamma.authorization.core.policy.domain_service.PolicyDeploymentDomainService;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;

@UseCase
@AllArgsConstructor
public class DeployAuthzPolicyUseCase {

    private final AuthzPolicyRepository repository;
    private final AuthzTargetResolver targetResolver;
    private final AuthzAuditPort auditPort;
    private final PolicyDeploymentDomainService deployment;
    private final AuthzPolicyTextValidator textValidator;

    public record Input(AuthzCallerContext caller, String id) {}

    public record Output(AuthzPolicy policy) {}

    public Output execute(Input input) {
        AuthzPolicy before = PolicyTexts.require(repository, input.caller().environmentId(), input.id());
        // The stored text is checked again here, since it may have been saved while still a draft.
        PolicyTexts.requireParses(textValidator, before.policyText());
        // Only status and updatedAt differ from before; name, text and targets are kept as stored.
        AuthzPolicy after = repository.save(
            new AuthzPolicy(before.id(), before.name(), before.kind(), before.policyType(), before.entityId(), before.policyText(),
                AuthzPolicyStatus.DEPLOYED, before.environmentId(), before.createdAt(), Instant.now(), before.targets())
        );
        // deploy receives the saved record, so the event carries what the repository returned.
        deployment.deploy(after);
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_POLICY_DEPLOYED", PolicyDeploymentDomainService.POLICY, after.id(), before, after));
        return new Output(after);
    }
}
