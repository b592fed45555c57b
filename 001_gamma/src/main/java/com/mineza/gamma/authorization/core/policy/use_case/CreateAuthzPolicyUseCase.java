/*
 * Creates a policy in DRAFT state. The text must parse and the targets must be valid. An entity id
 * is then derived from the name and the new UUID and made unique among the environment's policies
 * before the save. The results are the stored policy and an audit entry with no before state. No
 * deploy event is published, so a draft stays off the gateways until DeployAuthzPolicyUseCase
 * runs.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzPolicyTextValidator;
import com.mineza.gamma.authorization.core.policy.domain_service.PolicyDeploymentDomainService;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.model.CreateAuthzPolicyCommand;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.domain.AuthzPolicyEntityId;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.UUID;

/** Creates a draft policy; its {@code policy.<slug>} entity id is taken from the name and then frozen. */
@UseCase
@AllArgsConstructor
public class CreateAuthzPolicyUseCase {

    private final AuthzPolicyRepository repository;
    private final AuthzAuditPort auditPort;
    private final AuthzTargetResolver targetResolver;
    private final AuthzPolicyTextValidator textValidator;

    public record Input(AuthzCallerContext caller, CreateAuthzPolicyCommand command) {}

    public record Output(AuthzPolicy policy) {}

    public Output execute(Input input) {
        CreateAuthzPolicyCommand command = input.command();
        String env = command.environmentId();
        // Both checks run before any id is drawn, so a bad text or target throws with nothing
        // stored.
        PolicyTexts.requireParses(textValidator, command.policyText());
        targetResolver.validateTargets(env, command.targets());
        String id = UUID.randomUUID().toString();
        // The predicate is true when a candidate is already used by a policy in the environment,
        // so the repository is queried once per candidate tried.
        String entityId = AuthzPolicyEntityId.firstFree(
            AuthzPolicyEntityId.of(command.name(), id),
            candidate -> !repository.findByEntityId(env, candidate).isEmpty()
        );
        Instant now = Instant.now();
        AuthzPolicy policy = repository.save(
            new AuthzPolicy(id, command.name(), command.kind(), command.policyType(), entityId, command.policyText(), AuthzPolicyStatus.DRAFT, env, now, now, command.targets())
        );
        // Audited under the new UUID, not under the entity id.
        auditPort.record(AuthzAuditEntry.of(input.caller(), "AUTHZ_POLICY_CREATED", PolicyDeploymentDomainService.POLICY, id, null, policy));
        return new Output(policy);
    }
}
