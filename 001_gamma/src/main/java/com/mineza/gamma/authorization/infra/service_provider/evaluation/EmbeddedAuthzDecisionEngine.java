package com.mineza.gamma.authorization.infra.service_provider.evaluation;

import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalDecision;
import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalQuery;
import com.mineza.gamma.authorization.core.evaluation.service_provider.AuthzDecisionEngine;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.EntityRef;

import io.gravitee.authz.engine.api.Authorizer;
import io.gravitee.authz.engine.api.Diagnostics;
import io.gravitee.authz.engine.api.Request;
import io.gravitee.authz.engine.api.Response;
import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.errors.ErrorKind;
import io.gravitee.authz.engine.parser.AuthzPolicyBuilder;
import io.gravitee.authz.engine.value.Value;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Evaluates entity-relations authorization decisions with the embedded policy engine.
 *
 * <p>Each query is evaluated against the given entities and policies, with the query's context
 * passed as the request context. Policies are re-parsed and given ids unique across the whole
 * policy set.
 *
 * <p>{@link AuthzEvalDecision#decision()} is the outcome: {@code PERMIT} or {@code FORBID} when the
 * decision was reached; {@code null} (plus {@code errors}) when it is indeterminate, i.e. errors
 * occurred and no policy determined the decision.
 */
public class EmbeddedAuthzDecisionEngine implements AuthzDecisionEngine {

    private static final Logger log = NodeLoggerFactory.getLogger(EmbeddedAuthzDecisionEngine.class);

    @Override
    public List<AuthzEvalDecision> evaluate(List<AuthzEntity> entities, List<AuthzPolicy> policies, List<AuthzEvalQuery> queries) {
        // Returning early skips entity and policy building, so no parse warnings are logged for an
        // empty batch.
        if (queries == null || queries.isEmpty()) {
            return List.of();
        }

        // Entities and policies are built once and shared by every query. Results come back one
        // per query, in query order.
        Entities engineEntities = buildEntities(entities);
        PolicySet policySet = buildPolicySet(policies);
        Authorizer authorizer = new Authorizer();

        List<AuthzEvalDecision> results = new ArrayList<>(queries.size());
        for (AuthzEvalQuery query : queries) {
            results.add(evaluateOne(authorizer, policySet, engineEntities, query));
        }
        return results;
    }

    private AuthzEvalDecision evaluateOne(Authorizer authorizer, PolicySet policySet, Entities entities, AuthzEvalQuery query) {
        EntityUID principal;
        EntityUID action;
        EntityUID resource;
        // All three references are parsed before evaluation. A bad reference yields an error
        // decision for this query only, and the rest of the batch still runs.
        try {
            principal = EntityUID.parse(query.principal());
            action = EntityUID.parse(query.action());
            resource = EntityUID.parse(query.resource());
        } catch (RuntimeException e) {
            return AuthzEvalDecision.error("Invalid request reference: " + e.getMessage());
        }

        try {
            Map<String, Value> context = EngineValueMapper.toValueMap(query.context());
            Request request = Request.withValues(principal, action, resource, context);
            Response response = authorizer.isAuthorized(request, policySet, entities);

            List<String> errors = response.errors().stream().map(EmbeddedAuthzDecisionEngine::describeError).toList();
            // A non-empty determiningPolicies list means some policy settled the outcome. This
            // check, not isAllowed alone, decides whether errors make the result indeterminate.
            boolean grounded = !response.diagnostics().determiningPolicies().isEmpty();
            // Indeterminate = at least one error AND nothing grounded the decision. A decision
            // grounded by a policy stays decisive even if another policy errored elsewhere.
            if (!errors.isEmpty() && !grounded) {
                return new AuthzEvalDecision(null, response.diagnostics().reasons(), errors);
            }
            String decision = response.isAllowed() ? "PERMIT" : "FORBID";
            // Errors are still returned with a decisive result, so callers can see that a policy
            // failed even though another one settled the outcome.
            return new AuthzEvalDecision(decision, response.diagnostics().reasons(), errors);
        } catch (RuntimeException e) {
            // Failures in context mapping or evaluation also stay local to this query.
            return AuthzEvalDecision.error("Engine could not evaluate request: " + e.getMessage());
        }
    }

    // These engine error kinds mean the evaluation read data the request didn't carry (an
    // absent attribute or referenced entity) rather than a malformed policy.
    private static final Set<ErrorKind> MISSING_INPUT_ERRORS = EnumSet.of(
        ErrorKind.RECORD_ATTR_DOES_NOT_EXIST,
        ErrorKind.MISSING_ATTRIBUTE,
        ErrorKind.MISSING_ENTITY
    );

    private static String describeError(Diagnostics.PolicyError error) {
        // Only the listed kinds get the explanatory prefix; the engine message is always kept.
        if (MISSING_INPUT_ERRORS.contains(error.kind())) {
            return "A policy condition referenced data this request didn't supply — " + error.message();
        }
        return error.message();
    }

    private static Entities buildEntities(List<AuthzEntity> entities) {
        List<Entity> engineEntities = new ArrayList<>();
        // A null entity list evaluates against an empty entity store.
        if (entities != null) {
            for (AuthzEntity entity : entities) {
                engineEntities.add(toEngineEntity(entity));
            }
        }
        return Entities.create(engineEntities);
    }

    private static Entity toEngineEntity(AuthzEntity entity) {
        EntityUID uid = new EntityUID(entity.entityType(), entity.entityId());
        Map<String, Value> attrs = EngineValueMapper.toValueMap(entity.attributes());
        // parents() must not be null. Entity conversion runs outside the per-query handling, so an
        // exception here fails the whole call. Duplicate parents collapse and first-seen order is
        // kept.
        Set<EntityUID> parents = entity
            .parents()
            .stream()
            .map(EmbeddedAuthzDecisionEngine::toEngineUid)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        return new Entity(uid, attrs, parents);
    }

    private static EntityUID toEngineUid(EntityRef ref) {
        return new EntityUID(ref.entityType(), ref.entityId());
    }

    private static PolicySet buildPolicySet(List<AuthzPolicy> policies) {
        if (policies == null || policies.isEmpty()) {
            return PolicySet.empty();
        }
        List<Policy> merged = new ArrayList<>();
        // The counter runs across all policy texts. Texts that parse to 2 and 1 policies get sim0,
        // sim1 and sim2, and the original ids are not kept.
        int seq = 0;
        for (AuthzPolicy policy : policies) {
            try {
                for (Policy p : AuthzPolicyBuilder.parse(policy.policyText()).policies()) {
                    // Re-issue an id that is unique across all parsed policies so ids from
                    // different policy texts cannot collide in the merged set.
                    merged.add(new Policy(new PolicyId("sim" + seq++), p.effect(), p.condition(), p.slotEnv(), p.annotations()));
                }
            } catch (RuntimeException e) {
                // A malformed policy must not abort the whole evaluation — skip it and evaluate
                // the rest.
                log.warn("Skipping unparseable policy {} during evaluation: {}", policy.id(), e.getMessage());
            }
        }
        return PolicySet.of(merged);
    }
}
