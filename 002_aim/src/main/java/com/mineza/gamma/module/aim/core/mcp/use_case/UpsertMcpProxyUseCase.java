package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyPlanReconcileDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyUpsertValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioDeclarationDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioReconcileDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyLifecycleException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDeclaredState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyLifecycleState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Declare new state on a managed {@link McpProxyGammaRecord}: validate, diff, and
 * reconcile non-disruptively (diff + patch) — no drop-and-create on a live proxy.
 *
 * <p>
 * Diffs against the APIM-merged record (gamma record + APIM general block) so
 * APIM-side drift on connection/entrypoints/general converges too. On a STUDIO proxy,
 * additionally reconciles the backend specification and FGA via
 * {@link McpStudioReconcileDomainService}.
 */
@UseCase
@AllArgsConstructor
public class UpsertMcpProxyUseCase {

  /**
   * Deployment label stamped on the APIM deployment entry.
   */
  private static final String DEPLOYMENT_LABEL = "Applied by Automation";

  private final McpProxyUpsertValidationDomainService validation;
  private final McpProxyPlanReconcileDomainService planReconcile;
  private final McpStudioReconcileDomainService studioReconcile;
  private final McpStudioDeclarationDomainService studioDeclaration;
  private final McpProxyWriteDomainService writeDomainService;
  private final GammaMcpProxyRepository gammaMcpProxyRepository;
  private final ApimMcpWriterPort apimWriter;
  private final AmMcpAuthProvisioningPort amAuthProvisioning;
  private final McpProxyPlanQueryPort planQuery;
  private final ApimDeployablePort deployablePort;
  private final Clock clock;

  public Output execute(Input input) {
    ExecutionContext ctx = input.executionContext();
    String userId = input.userId();
    String env = ctx.getEnvironmentId();

    McpProxyUpsertValidationDomainService.Validated validated =
      validation.validateAndSanitize(ctx.getOrganizationId(), env, input.command());
    // This is a mutable copy because plan and studio diff issues are appended later. Every Output
    // gets an immutable copy.
    List<ValidationIssue> issues = new ArrayList<>(validated.issues());
    if (validated.rejected()) {
      // Structurally invalid: never touch APIM.
      return new Output(null, List.copyOf(issues));
    }

    UpsertMcpProxyCommand command = validated.command();

    // The stored record is merged with the live APIM general block, so name, description or
    // started state changed directly in APIM still show up as drift and get converged.
    McpProxyGammaRecord existing = gammaMcpProxyRepository
      .findById(command.id(), env)
      .map(stored -> stored.withGeneral(deployablePort.getGeneral(stored.id(), ctx, userId)))
      .orElse(null);

    if (existing == null) {
      // Greenfield: gamma + APIM create.
      McpProxyGammaRecord created =
        command.mode() == McpProxyMode.STUDIO
          ? studioReconcile.create(command, validated.studio(), ctx, userId, clock.instant())
          : writeDomainService.create(command, ctx, userId, clock.instant());
      // A new proxy declared STARTED is brought live right away.
      if (command.state() == McpProxyLifecycleState.STARTED) {
        // The create has already been written when start runs. A start failure throws after the
        // proxy exists, stopped.
        start(created, ctx, userId);
      }
      // The result is re-read rather than built from the created record, so `started` reflects
      // APIM.
      return new Output(declaredState(created.id(), ctx, userId), List.copyOf(issues));
    }

    // Managed from here: diff the declared plan set against the existing proxy.
    McpProxyPlanReconcileDomainService.PlanDiff diff = planReconcile.diff(
      existing,
      command.plans(),
      command.identityProviders(),
      command.flowExecution(),
      command.flows()
    );
    // Plan-diff issues join the validation issues, so one severity check below gates both.
    issues.addAll(diff.issues());

    // STUDIO backend-set reconciliation (pure diff): its issues gate the whole
    // declaration before any write, like the plan-set diff above.
    McpStudioReconcileDomainService.StudioDiff studioDiff = null;
    if (existing.mode() == McpProxyMode.STUDIO) {
      // The studio diff is computed against the flows currently stored for the proxy, not the
      // declared ones.
      studioDiff = studioReconcile.diff(existing, validated.studio(), planQuery.findFlowsByMcpProxyId(existing.id(), env));
      issues.addAll(studioDiff.issues());
    }
    // Any severe issue from validation, plan diff or studio diff returns a null state before the
    // first write. Non-severe issues are returned alongside a state.
    if (hasSevere(issues)) {
      return new Output(null, List.copyOf(issues));
    }

    // Non-disruptive reconciliation: each dimension is diffed and written independently.
    // Connection (server-url / auth) and general (name / description) are patched on the
    // deployable and mirrored into the gamma record. Entrypoints drive both the
    // deployable entrypoint and the AM Resource Identifier (see below).
    // Plans and flows reconcile in place (diff + patch) via
    // McpProxyPlanReconcileDomainService — never drop-and-create.
    boolean connectionChanged =
      existing.mode() == McpProxyMode.PROXY &&
      (!Objects.equals(existing.serverUrl(), command.serverUrl()) ||
        !Objects.equals(McpUpstreamAuth.proxyUpstreamAuth(existing.upstreamAuth()), command.upstreamAuth()));
    // Context path and name are compared with equals, so the stored values must be non-null.
    // Description uses Objects.equals because either side may be null.
    boolean entrypointsChanged = !existing.contextPath().equals(command.contextPath());
    boolean generalChanged = !existing.name().equals(command.name()) || !Objects.equals(existing.description(), command.description());

    if (connectionChanged) {
      // APIM is patched before the gamma record. If the APIM call throws, the record keeps the old
      // values and the next upsert sees the same difference again.
      apimWriter.updateEndpointConnection(existing.id(), command.serverUrl(), command.upstreamAuth(), null, ctx, userId);
      gammaMcpProxyRepository.updateConnection(existing.id(), command.serverUrl(), command.upstreamAuth(), env);
    }
    if (entrypointsChanged) {
      // Keep the AM Resource Identifier in sync with the entrypoint when the proxy
      // has an AM provision.
      if (existing.amProvision() != null) {
        // The AM resource identifier follows the new context path before APIM entrypoints change,
        // and only when an AM provision exists.
        amAuthProvisioning.updateResourceIdentifier(
          existing.amProvision().domainId(),
          existing.amProvision().resourceId(),
          command.contextPath(),
          ctx
        );
      }
      apimWriter.updateEntrypoints(existing.id(), command.contextPath(), ctx, userId);
      gammaMcpProxyRepository.updateEntrypoints(existing.id(), command.contextPath(), env);
    }
    if (generalChanged) {
      apimWriter.updateNameAndDescription(existing.id(), command.name(), command.description(), ctx, userId);
      gammaMcpProxyRepository.updateGeneral(existing.id(), command.name(), command.description(), env);
    }
    // Studio: an unchanged specification writes nothing; a real change is applied.
    if (studioDiff != null && studioDiff.specificationChanged()) {
      // The specification is applied before plans and flows, and only when the diff flagged a real
      // change.
      studioReconcile.applySpecification(existing, validated.studio(), ctx, userId, clock.instant());
    }
    if (diff.changesAnything()) {
      // A no-op plan diff writes nothing. Otherwise plans and flows are patched in place.
      planReconcile.apply(existing.id(), diff, ctx, userId);
    }
    // STUDIO only: reconcile FGA to the declared state; reports whether anything was written.
    boolean fgaWritten =
      studioDiff != null &&
      studioReconcile.applyFga(
        existing,
        studioDiff,
        validated.studio().enableFGA(),
        diff.apiFlows() != null,
        ctx,
        userId
      );

    // Lifecycle: converge to the declared state. A running proxy with pending changes
    // redeploys; a change-free running proxy is left untouched (no spurious write).
    boolean changed =
      connectionChanged ||
      entrypointsChanged ||
      generalChanged ||
      diff.changesAnything() ||
      (studioDiff != null && studioDiff.specificationChanged()) ||
      fgaWritten;
    // Any write, including FGA, counts as a change. For non-STUDIO proxies applyFga is never
    // called because of the short-circuit on studioDiff.
    convergeLifecycle(existing, command.state(), changed, ctx, userId);

    // State is read after lifecycle convergence, so it reports the outcome of start, deploy or
    // stop.
    return new Output(declaredState(existing.id(), ctx, userId), List.copyOf(issues));
  }

  /**
   * Non-disruptive lifecycle convergence — never undeploy-then-deploy. Idempotent.
   */
  private void convergeLifecycle(McpProxyGammaRecord proxy, McpProxyLifecycleState declared, boolean changed, ExecutionContext ctx, String userId) {
    // General is fetched again instead of reusing the merged snapshot, because the patches above
    // may have altered the deployment state.
    DeployableGeneral general = deployablePort.getGeneral(proxy.id(), ctx, userId);
    if (declared == McpProxyLifecycleState.STARTED) {
      // A stopped proxy declared STARTED is started, whatever the changed flag says.
      if (!general.started()) {
        start(proxy, ctx, userId);
      } else if (changed || general.deploymentState() == DeployableGeneral.DeploymentState.NEED_REDEPLOY) {
        deploy(proxy, ctx, userId);
      }
      // else: running with no pending changes — leave untouched.
    } else if (general.started()) {
      // Any declared state other than STARTED stops a running proxy. An already stopped one is
      // left alone. Stop failures propagate unwrapped.
      deployablePort.stop(proxy.id(), ctx, userId);
    }
  }

  private void start(McpProxyGammaRecord proxy, ExecutionContext ctx, String userId) {
    try {
      deployablePort.start(proxy.id(), ctx, userId);
    } catch (RuntimeException cause) {
      // The failure is wrapped with the operation, proxy id and entity id, so callers can tell a
      // lifecycle failure from a validation outcome.
      throw new McpProxyLifecycleException(McpProxyLifecycleException.Operation.START, proxy.id(), proxy.entityId(), cause);
    }
  }

  private void deploy(McpProxyGammaRecord proxy, ExecutionContext ctx, String userId) {
    try {
      deployablePort.deploy(proxy.id(), DEPLOYMENT_LABEL, ctx, userId);
    } catch (RuntimeException cause) {
      throw new McpProxyLifecycleException(McpProxyLifecycleException.Operation.DEPLOY, proxy.id(), proxy.entityId(), cause);
    }
  }

  /**
   * The post-write shape (declared-state contract). Re-reads the APIM general block
   * so `started` is confirmed rather than requested, and reads plans, identity
   * providers, flows, plan flows and, for STUDIO proxies, the studio backends.
   */
  private McpProxyDeclaredState declaredState(String proxyId, ExecutionContext ctx, String userId) {
    String env = ctx.getEnvironmentId();
    DeployableGeneral general = deployablePort.getGeneral(proxyId, ctx, userId);
    // The record was just created or updated, so a missing one throws NoSuchElementException.
    McpProxyGammaRecord fresh = gammaMcpProxyRepository.findById(proxyId, env).orElseThrow().withGeneral(general);
    McpProxyFlows flows = planQuery.findFlowsByMcpProxyId(proxyId, env);
    return new McpProxyDeclaredState(
      fresh,
      planQuery.findAllByMcpProxyId(proxyId, env),
      planQuery.findIdentityProvidersByMcpProxyId(proxyId, env),
      McpProxyLifecycleState.of(general.started()),
      flows,
      planQuery.findPlanFlowsByMcpProxyId(proxyId, env),
      fresh.mode() == McpProxyMode.STUDIO
        ? studioDeclaration.state(fresh, gammaMcpProxyRepository.findStudioBackends(proxyId, env), flows)
        : null
    );
  }

  private static boolean hasSevere(List<ValidationIssue> issues) {
    return issues.stream().anyMatch(ValidationIssue::isSevere);
  }

  public record Input(UpsertMcpProxyCommand command, ExecutionContext executionContext, String userId) {}

  /**
   * State is null only when the command was rejected or a severe issue blocked the write.
   */
  public record Output(@Nullable McpProxyDeclaredState state, List<ValidationIssue> issues) {}
}
