/*
 * Builds a PDP's scope string with AuthzTargetResolver.targetOf and removes it from stored
 * policies, entities and schemas. It then deletes the host endpoints that have the same
 * targetPdpId and whose normalized tag matches the PDP's. Each changed record is saved with the
 * scope dropped and updatedAt set to one shared instant. After each save, one UNDEPLOY event is
 * published for that record, carrying only the withdrawn scope and no payload. Policies and
 * entities are fetched by target, while all schemas are loaded and filtered here. The status of
 * each record is left as it was.
 */
package com.mineza.gamma.authorization.core.pdp.domain_service;

import com.mineza.gamma.authorization.api.ApimAuthzEndpointWriterPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzEndpointReadPort;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzTags;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * When a PDP goes, its scope ({@code targetPdpId@tag}) is withdrawn from every policy, entity and schema
 * that targets it, and the AuthZEN endpoints serving it are deleted from the host.
 */
@DomainService
@AllArgsConstructor
public class PdpScopeCascadeDomainService {

    private final AuthzPolicyRepository policyRepository;
    private final AuthzEntityRepository entityRepository;
    private final AuthzSchemaRepository schemaRepository;
    private final AuthzEventPublisher eventPublisher;
    private final AuthzTargetResolver targetResolver;
    private final AuthzEndpointReadPort endpointReadPort;
    private final ApimAuthzEndpointWriterPort endpointWriter;

    public void withdraw(AuthzCallerContext caller, AuthzPdp pdp) {
        String env = pdp.environmentId();
        String target = AuthzTargetResolver.targetOf(pdp);
        Set<String> scope = Set.of(target);
        Instant now = Instant.now();
        // A policy is rebuilt field by field: only targets and updatedAt change, and the
        // environment is taken from the PDP.
        for (AuthzPolicy p : policyRepository.findByTarget(env, target)) {
            policyRepository.save(new AuthzPolicy(p.id(), p.name(), p.kind(), p.policyType(), p.entityId(), p.policyText(), p.status(), env, p.createdAt(), now, without(p.targets(), target)));
            // The event is keyed by the policy's entityId rather than its id, matching what
            // PolicyDeploymentDomainService publishes.
            eventPublisher.publish(env, "POLICY", "UNDEPLOY", p.entityId(), scope, null);
        }
        for (AuthzEntity e : entityRepository.findByTarget(env, target)) {
            // Entities are copied through their builder, changing only targets and updatedAt.
            entityRepository.save(e.toBuilder().targets(without(e.targets(), target)).updatedAt(now).build());
            eventPublisher.publish(env, "ENTITY", "UNDEPLOY", e.entityId(), scope, null);
        }
        for (AuthzSchema s : schemaRepository.findAll(env)) {
            // Schemas with no link to this scope are skipped, with no save and no event.
            if (s.targets().contains(target)) {
                schemaRepository.save(new AuthzSchema(s.id(), s.name(), s.text(), env, without(s.targets(), target), s.createdAt(), now));
                // Schema events are keyed by the schema id.
                eventPublisher.publish(env, "SCHEMA", "UNDEPLOY", s.id(), scope, null);
            }
        }
        for (AuthzEndpoint endpoint : endpointReadPort.findByTargetPdpId(env, pdp.targetPdpId())) {
            // Both tags are passed through AuthzTags.normalize before comparing; endpoints of the
            // same targetPdpId on another tag are kept.
            if (AuthzTags.normalize(endpoint.tag()).equals(AuthzTags.normalize(pdp.tag()))) {
                endpointWriter.deleteApi(endpoint.id(), caller);
            }
        }
    }

    private static Set<String> without(Set<String> targets, String target) {
        // The targets are copied into a HashSet so the stored set is not changed; removing a
        // target that is absent leaves the copy equal to the input.
        Set<String> kept = new HashSet<>(targets);
        kept.remove(target);
        return kept;
    }
}
