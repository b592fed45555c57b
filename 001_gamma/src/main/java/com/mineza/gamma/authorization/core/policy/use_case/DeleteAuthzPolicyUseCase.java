/*
 * Deletes a policy found in the caller's environment. An UNDEPLOY is published to its targets
 * first, and only when it is DEPLOYED, because drafts and disabled policies have no live
 * deployment left to withdraw. The audit entry keeps the policy as the before state.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.policy.domain_service.PolicyDeploymentDomainService;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/** Deletes a policy; a deployed one is withdrawn from its targets first. */
@UseCase
@AllArgsConstructor
public class DeleteAuthzPolicyUseCase {

    private final AuthzPolicyRepository repository;
    private final AuthzAuditPort auditPort;
    private final PolicyDeploymentDomainService deployment;

    public record Input(AuthzCallerContext caller, String id) {}

    public record Output(boolean deleted) {}

    public Output execute(Input input) {
        AuthzPolicy policy = PolicyTexts.require(repository, input.caller().environmentId(), input.id());
        if (policy.status() == AuthzPolicyStatus.DEPLOYED) {
            deployment.undeploy(policy);
        }
        // The policy's own environment is the caller's, since the lookup was scoped to it.
        boolean deleted = repository.deleteById(policy.environmentId(), policy.id());
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_POLICY_DELETED", PolicyDeploymentDomainService.POLICY, policy.id(), policy, null));
        return new Output(deleted);
    }
}
