package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmToolScopes;
import com.mineza.gamma.module.aim.core.mcp.model.McpFgaFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpFlowCanonicalForm;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProviderCanonicalForm;
import com.mineza.gamma.module.aim.core.mcp.model.McpPlanSecurityCanonicalForm;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Converges the plans, identity providers and flows of an existing proxy towards a declaration: {@link #diff}
 * computes the changes and the validation issues, {@link #apply} performs the changes.
 *
 * <p>
 * <b>One verb per plan.</b> Declared and absent -> created then published; declared and a STAGING plan under this
 * name -> published; declared and an open plan of the same security -> untouched; open but not declared -> closed.
 * Plans are matched by name and never changed in place: a different security or a deprecated plan is reported as
 * an issue.
 *
 * <p>
 * <b>The AM tool scopes are ignored on both sides</b> when comparing plan security.
 */
@DomainService
@AllArgsConstructor
public class McpProxyPlanReconcileDomainService {

    private final McpProxyPlanQueryPort planQuery;
    private final McpProxyPlanWriteDomainService planWriter;
    private final ApimMcpWriterPort apimWriter;

    public PlanDiff diff(McpProxyGammaRecord existing, List<UpsertMcpProxyCommand.UpsertPlan> declaredPlans, List<McpIdentityProvider> declaredProviders) {
        // Plans and providers only. API and plan flows are left unchanged.
        return diff(existing, declaredPlans, declaredProviders, null, null);
    }

    /**
     * Read-only: resolves the flows the apply would replace on top of what {@link #diff(McpProxyGammaRecord, List, List)}
     * resolves.
     *
     * @param declaredExecution
     *            the declared API flow execution
     * @param declaredFlows
     *            the declared API-level flows; {@code null} leaves the API and plan flows out of the diff
     */
    public PlanDiff diff(
        McpProxyGammaRecord existing,
        List<UpsertMcpProxyCommand.UpsertPlan> declaredPlans,
        List<McpIdentityProvider> declaredProviders,
        @Nullable FlowExecution declaredExecution,
        @Nullable List<Flow> declaredFlows
    ) {
        List<ValidationIssue> issues = new ArrayList<>();
        ProviderDiff providers = diffProviders(existing, declaredProviders, issues);
        // Null either when flows are left out of the diff or when they match the stored ones.
        McpProxyFlows apiFlows = declaredFlows == null ? null : diffApiFlows(existing, declaredExecution, declaredFlows);
        // open plans, without the AM tool scopes
        Set<String> toolScopes = McpAmToolScopes.of(existing);
        // Closed plans are ignored entirely. A declared name held only by closed plans counts as
        // absent, so a new plan is created.
        List<McpProxyPlan> open = planQuery
            .findAllByMcpProxyId(existing.id(), existing.environmentId())
            .stream()
            .filter(plan -> plan.status() != PlanStatus.CLOSED)
            .map(plan -> McpAmToolScopes.strip(plan, toolScopes))
            .toList();
        // Stored plan flows are fetched only when flows are part of the diff.
        Map<String, List<Flow>> storedPlanFlows = declaredFlows == null
            ? Map.of()
            : planQuery.findPlanFlowsByMcpProxyId(existing.id(), existing.environmentId());
        Set<String> declaredNames = declaredPlans.stream().map(UpsertMcpProxyCommand.UpsertPlan::name).collect(Collectors.toSet());
        List<UpsertMcpProxyCommand.UpsertPlan> toCreate = new ArrayList<>();
        List<McpProxyPlan> toPublish = new ArrayList<>();
        Map<String, List<Flow>> planFlowsToUpdate = new LinkedHashMap<>();
        for (UpsertMcpProxyCommand.UpsertPlan plan : declaredPlans) {
            List<McpProxyPlan> matches = open.stream().filter(candidate -> candidate.name().equals(plan.name())).toList();
            if (matches.isEmpty()) {
                // A plan blocked by an issue is neither created nor anywhere else in the diff.
                lateAdditionIssue(existing, plan).ifPresentOrElse(issues::add, () -> toCreate.add(plan));
                continue;
            }
            // None of the duplicates is published or flow-updated. They are not closed either,
            // because their name is declared.
            if (matches.size() > 1) {
                // the name no longer identifies a single plan
                issues.add(
                    ValidationIssue.severe(
                        "several plans named [" +
                            plan.name() +
                            "] exist on this proxy and convergence matches plans by name; close the duplicates in the Console first"
                    )
                );
                continue;
            }
            if (!sameSecurity(McpAmToolScopes.strip(plan.security(), toolScopes), matches.get(0).security())) {
                issues.add(
                    ValidationIssue.severe(
                        "plan [" +
                            plan.name() +
                            "] cannot be changed in place: remove it from the declaration to close it, and declare the new security under another name"
                    )
                );
                continue;
            }
            // Security is checked first, so a deprecated plan with different security reports only
            // the security issue.
            if (matches.get(0).status() == PlanStatus.DEPRECATED) {
                issues.add(
                    ValidationIssue.severe(
                        "plan [" +
                            plan.name() +
                            "] is deprecated and cannot be published again: remove it from the declaration to close it, and declare the new security under another name"
                    )
                );
                continue;
            }
            McpProxyPlan match = matches.get(0);
            // Published plans stay as they are; only staging plans are published. Flows are still
            // compared below for either status.
            if (match.status() == PlanStatus.STAGING) {
                toPublish.add(match);
            }
            // a plan without stored flows compares against an empty list
            if (declaredFlows != null && !sameFlows(plan.flows(), storedPlanFlows.getOrDefault(match.id(), List.of()))) {
                planFlowsToUpdate.put(match.id(), plan.flows());
            }
        }
        // Any open plan whose name is not declared is closed, whatever its status is (staging,
        // published or deprecated). Plans held back by an issue keep their name in the
        // declaration, so they stay open.
        List<McpProxyPlan> toClose = open.stream().filter(plan -> !declaredNames.contains(plan.name())).toList();
        // Issues travel inside the diff. apply never reads them, so the caller decides whether to
        // apply a diff that has issues.
        return new PlanDiff(
            List.copyOf(toCreate),
            List.copyOf(toPublish),
            toClose,
            providers.toAttach(),
            providers.toUpdate(),
            apiFlows,
            planFlowsToUpdate,
            List.copyOf(issues)
        );
    }

    /**
     * The write, for a diff resolved by {@link #diff}: API flows first, then providers, plans and plan flows,
     * closings last.
     */
    public void apply(String mcpProxyId, PlanDiff diff, ExecutionContext ctx, String userId) {
        if (diff.apiFlows() != null) {
            apimWriter.updateApiFlows(mcpProxyId, diff.apiFlows().flowExecution(), diff.apiFlows().flows(), ctx, userId);
        }
        // providers before the plans that use them
        for (McpIdentityProvider provider : diff.providersToAttach()) {
            // A pattern switch with no default must be exhaustive, so a new provider kind will not
            // compile until it is handled here.
            switch (provider) {
                case McpIdentityProvider.Generic generic -> apimWriter.attachGenericOAuthResource(mcpProxyId, generic.configuration(), ctx, userId);
                case McpIdentityProvider.Auth0 auth0 -> apimWriter.attachAuth0Resource(mcpProxyId, auth0.configuration(), ctx, userId);
                // diffProviders reports a declared Access Management provider as an issue, so one
                // never reaches toAttach.
                case McpIdentityProvider.GraviteeAm ignored -> {
                    // provisioned when the proxy is created; never attached here
                }
            }
        }
        for (McpIdentityProvider provider : diff.providersToUpdate()) {
            // Only generic providers are rewritten. clientSecretRotated is never true for another
            // kind.
            if (provider instanceof McpIdentityProvider.Generic generic) {
                apimWriter.replaceGenericOAuthResource(mcpProxyId, generic.configuration(), ctx, userId);
            }
        }
        for (UpsertMcpProxyCommand.UpsertPlan plan : diff.toCreate()) {
            // A new plan is published right after creation, using the id the writer returns.
            McpProxyPlan created = planWriter.createPlan(mcpProxyId, plan, ctx, userId);
            planWriter.publishPlan(mcpProxyId, created.id(), ctx, userId);
        }
        for (McpProxyPlan plan : diff.toPublish()) {
            planWriter.publishPlan(mcpProxyId, plan.id(), ctx, userId);
        }
        // Keys are ids of existing matched plans only. Plans created above are not in this map.
        diff
            .planFlowsToUpdate()
            .forEach((planId, flows) -> apimWriter.updatePlanFlows(mcpProxyId, planId, flows, ctx, userId));
        // Closings come after creations and publications. If an earlier write fails, the plans
        // being replaced are still open.
        for (McpProxyPlan plan : diff.toClose()) {
            planWriter.closePlan(mcpProxyId, plan.id(), ctx, userId);
        }
    }

    /**
     * The declared API flows when they differ from the stored ones, {@code null} when nothing changes.
     */
    private @Nullable McpProxyFlows diffApiFlows(McpProxyGammaRecord existing, @Nullable FlowExecution declaredExecution, List<Flow> declaredFlows) {
        McpProxyFlows stored = planQuery.findFlowsByMcpProxyId(existing.id(), existing.environmentId());
        boolean sameExecution = McpFlowCanonicalForm.ExecutionForm
            .of(declaredExecution)
            .equals(McpFlowCanonicalForm.ExecutionForm.of(stored.flowExecution()));
        // FGA flows are left out of the comparison on studio proxies
        List<Flow> storedFlows = existing.mode() == McpProxyMode.STUDIO ? McpFgaFlows.withoutFga(stored.flows()) : stored.flows();
        // Both the execution and the flows must match for nothing to change.
        if (sameExecution && sameFlows(declaredFlows, storedFlows)) {
            return null;
        }
        return new McpProxyFlows(declaredExecution, declaredFlows);
    }

    /**
     * The issue, if any, that prevents adding a declared plan the proxy does not have yet: an Access Management
     * plan needs a proxy created with that provider, and cannot carry scopes.
     */
    private static Optional<ValidationIssue> lateAdditionIssue(McpProxyGammaRecord existing, UpsertMcpProxyCommand.UpsertPlan plan) {
        // Only Access Management plans are restricted. Any other security can always be added.
        if (plan.security() instanceof McpProxyPlanSecurity.OAuth2Am am) {
            if (existing.amProvision() == null) {
                return Optional.of(
                    ValidationIssue.severe(
                        "plan [" +
                            plan.name() +
                            "]: a plan on the Gravitee Access Management provider can only be added to a proxy created with that provider, and this one was not; delete the proxy and declare it again with the provider"
                    )
                );
            }
            // Null and empty scopes are both accepted.
            if (am.configuration().scopes() != null && !am.configuration().scopes().isEmpty()) {
                return Optional.of(
                    ValidationIssue.severe(
                        "plan [" +
                            plan.name() +
                            "]: scopes on a plan added after creation are not registered on the Access Management domain; declare the plan without scopes, or delete the proxy and declare it again"
                    )
                );
            }
        }
        return Optional.empty();
    }

    /**
     * The declared identity providers against the stored ones, matched by name: new ones to attach, generic ones
     * with a rotated client secret to update, anything else that differs reported as an issue.
     */
    private ProviderDiff diffProviders(McpProxyGammaRecord existing, List<McpIdentityProvider> declared, List<ValidationIssue> issues) {
        // the first stored provider under a name wins
        LinkedHashMap<String, McpIdentityProvider> stored = new LinkedHashMap<>();
        // Later stored providers under a taken name are not compared at all.
        for (McpIdentityProvider provider : planQuery.findIdentityProvidersByMcpProxyId(existing.id(), existing.environmentId())) {
            stored.putIfAbsent(provider.name(), provider);
        }
        Map<String, String> resourceTypes = planQuery.findResourceTypesByMcpProxyId(existing.id(), existing.environmentId());
        Map<String, String> storedSecrets = planQuery.findClientSecretsByMcpProxyId(existing.id(), existing.environmentId());
        // Used only to word the issue message.
        Optional<String> storedAmName = stored
            .values()
            .stream()
            .filter(McpIdentityProvider.GraviteeAm.class::isInstance)
            .map(McpIdentityProvider::name)
            .findFirst();
        List<McpIdentityProvider> toAttach = new ArrayList<>();
        List<McpIdentityProvider> toUpdate = new ArrayList<>();
        for (McpIdentityProvider provider : declared) {
            McpIdentityProvider current = stored.get(provider.name());
            // No enabled OAuth2 provider with this name is stored.
            if (current == null) {
                // a resource under this name exists on the proxy but is not an enabled OAuth2 provider
                if (resourceTypes.containsKey(provider.name())) {
                    issues.add(
                        ValidationIssue.severe(
                            "identityProviders [" +
                                provider.name() +
                                "]: the proxy already declares a resource named [" +
                                provider.name() +
                                "] (type [" +
                                resourceTypes.get(provider.name()) +
                                "]) that is not an enabled OAuth2 provider; choose another name, or remove it on the proxy's Resources page"
                        )
                    );
                    continue;
                }
                if (provider instanceof McpIdentityProvider.GraviteeAm) {
                    // Access Management is provisioned when the proxy is created, never added later
                    issues.add(
                        ValidationIssue.severe(
                            "identityProviders [" +
                                provider.name() +
                                "]: the Gravitee Access Management provider is provisioned when the proxy is created, and this proxy " +
                                storedAmName
                                    .map(name -> "declares it as [" + name + "]")
                                    .orElse("was created without it") +
                                "; declare it under that name, or delete the proxy and declare it again"
                        )
                    );
                } else {
                    toAttach.add(provider);
                }
                continue;
            }
            // A rotated secret is considered only when the canonical forms match. A provider that
            // differs is reported and not updated.
            if (!sameProvider(provider, current)) {
                issues.add(
                    ValidationIssue.severe(
                        "identityProviders [" +
                            provider.name() +
                            "] differs from the resource declared on the proxy; change it on the proxy's Resources page, or declare it under another name"
                    )
                );
            } else if (clientSecretRotated(provider, storedSecrets)) {
                toUpdate.add(provider);
            }
        }
        return new ProviderDiff(List.copyOf(toAttach), List.copyOf(toUpdate));
    }

    /**
     * A generic provider declaring a client secret that differs from the stored one; an absent declared secret is
     * not a rotation.
     */
    private static boolean clientSecretRotated(McpIdentityProvider declared, Map<String, String> storedSecrets) {
        // A missing stored secret counts as rotated whenever a secret is declared, because
        // equals(null) is false.
        return (
            declared instanceof McpIdentityProvider.Generic generic &&
            generic.configuration().clientSecret() != null &&
            !generic.configuration().clientSecret().equals(storedSecrets.get(generic.name()))
        );
    }

    /**
     * Compares the canonical forms; a provider that cannot be put in canonical form counts as different.
     */
    private static boolean sameProvider(McpIdentityProvider declared, McpIdentityProvider stored) {
        try {
            // A provider that fails canonicalisation counts as different and is reported as an
            // issue.
            return McpIdentityProviderCanonicalForm.of(declared).equals(McpIdentityProviderCanonicalForm.of(stored));
        } catch (ValidationDomainException e) {
            return false;
        }
    }

    private static boolean sameSecurity(McpProxyPlanSecurity declared, McpProxyPlanSecurity stored) {
        // Unlike sameProvider, nothing is caught here.
        return McpPlanSecurityCanonicalForm.of(declared).equals(McpPlanSecurityCanonicalForm.of(stored));
    }

    /**
     * Compares the canonical forms of the flows.
     */
    private static boolean sameFlows(List<Flow> declared, List<Flow> stored) {
        return McpFlowCanonicalForm.of(declared).equals(McpFlowCanonicalForm.of(stored));
    }

    /**
     * @param providersToAttach
     *            declared providers the proxy does not have yet
     * @param providersToUpdate
     *            declared generic providers matching the stored ones but with a rotated {@code clientSecret}
     */
    public record PlanDiff(
        List<UpsertMcpProxyCommand.UpsertPlan> toCreate,
        List<McpProxyPlan> toPublish,
        List<McpProxyPlan> toClose,
        List<McpIdentityProvider> providersToAttach,
        List<McpIdentityProvider> providersToUpdate,
        // API flows to replace, null when unchanged
        @Nullable McpProxyFlows apiFlows,
        // plan id -> declared flows
        Map<String, List<Flow>> planFlowsToUpdate,
        List<ValidationIssue> issues
    ) {
        public PlanDiff {
            // null becomes empty
            providersToUpdate = providersToUpdate == null ? List.of() : List.copyOf(providersToUpdate);
            planFlowsToUpdate = planFlowsToUpdate == null ? Map.of() : Map.copyOf(planFlowsToUpdate);
        }

        /**
         * Whether applying this diff writes anything.
         */
        public boolean changesAnything() {
            // Issues are not counted. A diff with only issues changes nothing.
            return (
                !toCreate.isEmpty() ||
                !toPublish.isEmpty() ||
                !toClose.isEmpty() ||
                !providersToAttach.isEmpty() ||
                !providersToUpdate.isEmpty() ||
                apiFlows != null ||
                !planFlowsToUpdate.isEmpty()
            );
        }
    }

    /**
     * @param toUpdate
     *            declared and stored, but a rotated {@code clientSecret} came in -- cf.
     *            {@link PlanDiff#providersToUpdate()}
     */
    private record ProviderDiff(List<McpIdentityProvider> toAttach, List<McpIdentityProvider> toUpdate) {}
}
