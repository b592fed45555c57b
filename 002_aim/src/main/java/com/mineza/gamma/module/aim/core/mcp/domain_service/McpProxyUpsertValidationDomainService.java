/*
 * Checks an MCP proxy upsert command against the stored GAMMA record and the platform, gathering
 * every problem into one list of ValidationIssue values. validateAndSanitize looks up the existing
 * record by the command id and environment, stops right away on a mode change, and otherwise runs
 * the entity id, mode-specific, context path, identity provider and plan checks in turn, each
 * appending to the same list. Flow validation runs last and yields the sanitized command, which is
 * returned in Validated together with the issues and, for a non-PROXY mode, the studio resolution.
 * Validated.rejected tells the caller whether any issue is severe.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.McpFgaFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProviderCanonicalForm;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpFlowValidationPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPathVerifierPort;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.gamma.definition.entityid.EntityId;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Validates an MCP proxy upsert command and collects every problem as a {@link ValidationIssue}
 * instead of failing on the first one.
 *
 * <p>Flow validation also sanitizes the flows, so {@link #validateAndSanitize} returns the
 * sanitized command alongside the issues.
 */
@DomainService
@AllArgsConstructor
public class McpProxyUpsertValidationDomainService {

    /**
     * Required type segment of a proxy entity id: an id such as mcp-proxy.weather parses with this
     * type and passes, while one whose parsed type differs is reported as malformed.
     */
    public static final String ENTITY_TYPE = "mcp-proxy";
    private static final int ENTITY_ID_MAX_LENGTH = 255;

    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final McpProxyPathVerifierPort pathVerifier;
    private final AmMcpAuthProvisioningPort amAuthProvisioning;
    private final McpFlowValidationPort flowValidation;
    /**
     * Called only when the command mode is not PROXY, to resolve the studio declaration and add
     * its issues.
     */
    private final McpStudioDeclarationDomainService studioDeclaration;

    private static final String FGA_IS_THE_PLATFORMS =
        "the authz-pep policy is the platform's fine-grained authorization; " +
        "declare it with studio.enableFGA instead";

    /**
     * Same checks as validateAndSanitize, but only the issue list is kept; the sanitized command
     * and studio resolution are dropped.
     */
    public List<ValidationIssue> validate(String organizationId, String environmentId, UpsertMcpProxyCommand command) {
        return validateAndSanitize(organizationId, environmentId, command).issues();
    }

    public Validated validateAndSanitize(String organizationId, String environmentId, UpsertMcpProxyCommand command) {
        List<ValidationIssue> issues = new ArrayList<>();

        // Null when this id has never been stored in the environment; the later checks treat a
        // null record as a new declaration.
        McpProxyGammaRecord existing = gammaMcpProxyRepository.findById(command.id(), environmentId).orElse(null);
        if (existing != null && existing.mode() != command.mode()) {
            // The mode is fixed at creation: reject immediately without running the other checks.
            issues.add(fixedAtCreation("mode", command.mode().name(), existing.mode().name()));
            // Built with the two-argument constructor, so the command comes back unsanitized and
            // with no studio resolution.
            return new Validated(command, issues);
        }

        validateEntityId(environmentId, command, existing, issues);

        McpStudioDeclarationDomainService.Resolution studio = null;
        // Only PROXY mode has its server URL checked; every other mode goes through the studio
        // checks, which is also the only path that sets a resolution.
        if (command.mode() == McpProxyMode.PROXY) {
            validateServerUrl(command, issues);
        } else {
            studio = validateStudio(environmentId, command, issues);
        }
        validateContextPath(command, existing, issues);
        validateIdentityProviders(organizationId, command, existing, issues);
        validatePlans(command, issues);

        // Runs last: it returns the sanitized command that the caller goes on with.
        UpsertMcpProxyCommand sanitized = validateFlows(command, issues);
        // For PROXY mode studio is still null here.
        return new Validated(sanitized, issues, studio);
    }

    /**
     * A studio cannot expose a keyless plan, and the authz-pep policy must not be declared in its
     * plan or API flows. Also resolves the studio declaration and collects its issues.
     */
    private McpStudioDeclarationDomainService.Resolution validateStudio(
        String environmentId,
        UpsertMcpProxyCommand command,
        List<ValidationIssue> issues
    ) {
        // Each plan may add up to two issues, one for KEY_LESS security and one for the authz-pep
        // policy in its flows.
        for (UpsertMcpProxyCommand.UpsertPlan plan : command.plans()) {
            if (plan.security() instanceof McpProxyPlanSecurity.Keyless) {
                issues.add(ValidationIssue.severe(
                    "plan [" + plan.name() + "]: a studio cannot expose a KEY_LESS plan; " +
                    "its tools are called on behalf of an authenticated consumer"
                ));
            }
            if (McpFgaFlows.hasFga(plan.flows())) {
                issues.add(ValidationIssue.severe(
                    "plan [" + plan.name() + "] flows: " + FGA_IS_THE_PLATFORMS
                ));
            }
        }
        if (McpFgaFlows.hasFga(command.flows())) {
            issues.add(ValidationIssue.severe("flows: " + FGA_IS_THE_PLATFORMS));
        }
        // Resolution runs even when the plan or flow checks above have already added issues.
        McpStudioDeclarationDomainService.Resolution resolution = studioDeclaration.resolve(command.studio(), environmentId);
        issues.addAll(resolution.issues());
        return resolution;
    }

    private UpsertMcpProxyCommand validateFlows(UpsertMcpProxyCommand command, List<ValidationIssue> issues) {
        // The API-level flows are validated on every call, even when the list is empty.
        McpFlowValidationPort.Result api = flowValidation.validate(command.flows());
        api.issues().forEach(i -> issues.add(prefixed("flows: ", i)));

        List<UpsertMcpProxyCommand.UpsertPlan> plans = new ArrayList<>();
        for (UpsertMcpProxyCommand.UpsertPlan plan : command.plans()) {
            // A plan without flows is kept as it is and never passed to the validator.
            if (plan.flows().isEmpty()) {
                plans.add(plan);
                continue;
            }
            McpFlowValidationPort.Result result = flowValidation.validate(plan.flows());
            result.issues().forEach(i -> issues.add(prefixed("plan [" + plan.name() + "] flows: ", i)));
            // The plan is rebuilt with the sanitized flows, and the plan list keeps the command's
            // order.
            plans.add(plan.withFlows(result.sanitized()));
        }
        List<Flow> apiFlows = api.sanitized();
        // Both the API flows and every plan are replaced, so the returned command carries only
        // sanitized flows.
        return command.withFlows(apiFlows, plans);
    }

    /**
     * Keeps the original severity and only adds a location prefix such as "plan [gold] flows: ".
     */
    private static ValidationIssue prefixed(String prefix, ValidationIssue issue) {
        return new ValidationIssue(issue.severity(), prefix + issue.message());
    }

    private void validateEntityId(
        String environmentId,
        UpsertMcpProxyCommand command,
        @Nullable McpProxyGammaRecord existing,
        List<ValidationIssue> issues
    ) {
        String entityId = command.entityId();
        // parse is only called after isValid accepts the value, so a malformed id leaves parsed
        // null instead of failing.
        EntityId parsed = EntityId.isValid(entityId) ? EntityId.parse(entityId) : null;
        // All of these must hold: at most 255 characters, a parsed type of exactly mcp-proxy, and
        // a non-null slug.
        boolean wellFormed =
            entityId.length() <= ENTITY_ID_MAX_LENGTH && parsed != null && ENTITY_TYPE.equals(parsed.type()) && parsed.slug() != null;
        if (!wellFormed) {
            issues.add(
                ValidationIssue.severe(
                    "entityId [" +
                    entityId +
                    "] must be " +
                    ENTITY_TYPE +
                    ".<slug>: lowercase letters, digits, '_' or '-' segments separated by dots, at most " +
                    ENTITY_ID_MAX_LENGTH +
                    " characters"
                )
            );
            // A malformed id skips the immutability and uniqueness checks, so at most one entity
            // id issue is reported for it.
            return;
        }
        // Once registered, a proxy keeps its entityId.
        if (existing != null && !entityId.equals(existing.entityId())) {
            // This does not return, so a changed id is also checked for uniqueness and can produce
            // a second issue.
            issues.add(
                ValidationIssue.severe(
                    "entityId [" +
                    entityId +
                    "] cannot be changed: this MCP proxy is registered as [" +
                    existing.entityId() +
                    "]. " +
                    "Delete it and declare it again to give it another identity."
                )
            );
        }
        // For a new proxy any stored record with this entity id counts; for an update only a
        // record with another id does, e.g. existing id a matching record a is fine, while a
        // record b is a clash.
        boolean takenByAnother = gammaMcpProxyRepository
            .findByEntityId(entityId, environmentId)
            .stream()
            .anyMatch(found -> existing == null || !found.id().equals(existing.id()));
        if (takenByAnother) {
            issues.add(ValidationIssue.severe("entityId [" + entityId + "] is already used by another MCP proxy"));
        }
    }

    /**
     * Declared and stored values may be null and then appear as "null" in the message.
     */
    private static ValidationIssue fixedAtCreation(String field, @Nullable String declared, @Nullable String stored) {
        return ValidationIssue.severe(
            field +
            " [" +
            declared +
            "] cannot be changed: the proxy was created with [" +
            stored +
            "] and " +
            field +
            " is fixed at creation. Delete the proxy and declare it again to change it."
        );
    }

    private static void validateServerUrl(UpsertMcpProxyCommand command, List<ValidationIssue> issues) {
        // A null or blank URL is also rejected here, since isHttpUrl returns false for it.
        if (!isHttpUrl(command.serverUrl())) {
            issues.add(ValidationIssue.severe("proxy.serverUrl [" + command.serverUrl() + "] must be an http or https URL"));
        }
    }

    private void validateContextPath(UpsertMcpProxyCommand command, @Nullable McpProxyGammaRecord existing, List<ValidationIssue> issues) {
        String contextPath = command.contextPath();
        // Shape first; availability is only asked for a well-formed path.
        if (isBlank(contextPath) || !contextPath.startsWith("/")) {
            // A null path takes this branch as well, and the message then shows [null].
            issues.add(ValidationIssue.severe("contextPath [" + contextPath + "] must start with '/'"));
            return;
        }
        // The existing proxy's id is passed so its own path is not reported as taken.
        McpProxyPathVerifierPort.Result result = pathVerifier.verify(
            existing == null ? null : existing.id(),
            List.of(new McpProxyPathVerifierPort.PathToVerify(contextPath, null, false))
        );
        // reason is only read when the verifier reports a failure.
        if (!result.ok()) {
            issues.add(ValidationIssue.severe("contextPath [" + contextPath + "] is not available: " + result.reason()));
        }
    }

    private void validateIdentityProviders(
        String organizationId,
        UpsertMcpProxyCommand command,
        @Nullable McpProxyGammaRecord existing,
        List<ValidationIssue> issues
    ) {
        // Names seen so far; used to report every repeat after the first occurrence of a name.
        Set<String> seen = new HashSet<>();
        List<String> amProviders = new ArrayList<>();
        for (McpIdentityProvider provider : command.identityProviders()) {
            // A nameless provider is skipped completely: not counted for duplicates, not counted
            // as AM and not put into canonical form.
            if (isBlank(provider.name())) {
                issues.add(
                    ValidationIssue.severe(
                        "identityProviders: every provider needs a name, the value plans reference it by"
                    )
                );
                continue;
            }
            // A repeated name is reported but the provider is still checked below, so it can also
            // count as an AM provider.
            if (!seen.add(provider.name())) {
                issues.add(ValidationIssue.severe("identityProviders [" + provider.name() + "] is declared more than once"));
            }
            if (provider instanceof McpIdentityProvider.GraviteeAm) {
                amProviders.add(provider.name());
            }
            try {
                // Only used for the exception it may throw; the canonical form itself is not kept.
                McpIdentityProviderCanonicalForm.of(provider);
            } catch (ValidationDomainException e) {
                // Turned into an issue so it is reported together with the other problems.
                issues.add(ValidationIssue.severe("identityProviders [" + provider.name() + "]: " + e.getMessage()));
            }
        }
        // The message lists all AM provider names found, e.g. [am-1, am-2].
        if (amProviders.size() > 1) {
            issues.add(
                ValidationIssue.severe(
                    "identityProviders: at most one Gravitee Access Management provider can be declared, found " + amProviders
                )
            );
        }
        // Only a new declaration checks that an AM connection is available.
        if (existing == null && !amProviders.isEmpty()) {
            // The message names only the first AM provider, even when several were declared.
            amAuthProvisioning
                .unavailabilityReason(organizationId)
                .ifPresent(reason ->
                    issues.add(
                        ValidationIssue.severe(
                            "identityProviders [" +
                            amProviders.get(0) +
                            "]: a Gravitee Access Management provider needs an AM connection, but " +
                            reason +
                            "; connect AM in the AI Management settings or declare an " +
                            "OAUTH2_GENERIC or OAUTH2_AUTH0 provider instead"
                        )
                    )
                );
        }
    }

    private static void validatePlans(UpsertMcpProxyCommand command, List<ValidationIssue> issues) {
        // With no plans this is the only plan issue reported, since nothing below runs.
        if (command.plans().isEmpty()) {
            issues.add(ValidationIssue.severe("at least one plan is required"));
            return;
        }
        Set<String> seen = new HashSet<>();
        for (UpsertMcpProxyCommand.UpsertPlan plan : command.plans()) {
            // Each repeat of a name adds an issue, so three plans called gold give two issues.
            if (!seen.add(plan.name())) {
                issues.add(
                    ValidationIssue.severe(
                        "plan [" + plan.name() + "] is declared more than once; plan names are the convergence key"
                    )
                );
            }
            // A plan security error becomes an issue tagged with the plan name, and the loop goes
            // on to the next plan.
            try {
                McpPlanSecurityValidator.validatePlan(plan);
            } catch (InvalidMcpProxyRequestException e) {
                issues.add(ValidationIssue.severe("plan [" + plan.name() + "]: " + e.getMessage()));
            }
        }
    }

    private static boolean isHttpUrl(@Nullable String value) {
        if (isBlank(value)) {
            return false;
        }
        try {
            // An input with no scheme, such as example.com/mcp, gives a null scheme and is
            // rejected.
            String scheme = new URI(value).getScheme();
            return scheme != null && (scheme.toLowerCase(Locale.ROOT).equals("http") || scheme.toLowerCase(Locale.ROOT).equals("https"));
        } catch (URISyntaxException e) {
            // Input that cannot be parsed as a URI counts as not an HTTP URL rather than failing.
            return false;
        }
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }

    /**
     * studio is null for PROXY mode and for the early return after a mode change.
     */
    public record Validated(UpsertMcpProxyCommand command, List<ValidationIssue> issues, McpStudioDeclarationDomainService.@Nullable Resolution studio) {
        /** A result without a studio resolution. */
        public Validated(UpsertMcpProxyCommand command, List<ValidationIssue> issues) {
            this(command, issues, null);
        }

        /**
         * Only severe issues reject the command; an issue list with only non-severe entries gives
         * false.
         */
        public boolean rejected() {
            return issues.stream().anyMatch(ValidationIssue::isSevere);
        }
    }
}
