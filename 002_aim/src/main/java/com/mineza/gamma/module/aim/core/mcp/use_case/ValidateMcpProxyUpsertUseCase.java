/*
 * Validates and sanitizes an upsert command, then, only when a proxy with that id already exists
 * in the environment, computes the plan-set diff and, for STUDIO proxies, the studio diff,
 * gathering every issue they report. Nothing is created, written or deployed, and an unknown id
 * returns just the validation issues. Issues collect in one mutable list that the lambda appends
 * to, and are returned as an unmodifiable copy.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyPlanReconcileDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyUpsertValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioReconcileDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.UseCase;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Pure dry-run of {@link UpsertMcpProxyUseCase}: the SAME validation + plan-reconcile
 * diff, but never converges lifecycle deploys nor writes general-block changes
 * (server-url / entrypoints / name). The studio backend reconciliation still runs in
 * diff-only mode ({@link McpStudioReconcileDomainService#diff}) so its issues
 * surface, but never applies writes.
 */
@UseCase
@AllArgsConstructor
public class ValidateMcpProxyUpsertUseCase {

  private final McpProxyUpsertValidationDomainService validation;
  private final McpProxyPlanReconcileDomainService planReconcile;
  private final McpStudioReconcileDomainService studioReconcile;
  private final GammaMcpProxyRepository gammaMcpProxyRepository;
  private final McpProxyPlanQueryPort planQuery;

  public Output execute(Input input) {
    McpProxyUpsertValidationDomainService.Validated validated =
      validation.validateAndSanitize(input.organizationId(), input.environmentId(), input.command());
    List<ValidationIssue> issues = new ArrayList<>(validated.issues());
    // A rejected command stops here, so no repository lookup or diff runs on it.
    if (validated.rejected()) {
      return new Output(List.copyOf(issues));
    }

    UpsertMcpProxyCommand command = validated.command();
    // Unlike the upsert, the stored record is diffed without merging in the APIM general block.
    gammaMcpProxyRepository
      .findById(command.id(), input.environmentId())
      .ifPresent(
        existing -> {
          McpProxyPlanReconcileDomainService.PlanDiff diff = planReconcile.diff(
            existing,
            command.plans(),
            command.identityProviders(),
            command.flowExecution(),
            command.flows()
          );
          issues.addAll(diff.issues());
          // The studio diff compares the declared backends against the proxy's currently stored
          // flows.
          if (existing.mode() == McpProxyMode.STUDIO) {
            issues.addAll(
              studioReconcile
                .diff(existing, validated.studio(), planQuery.findFlowsByMcpProxyId(existing.id(), input.environmentId()))
                .issues()
            );
          }
        }
      );
    // Issues are returned unfiltered by severity; deciding which ones block is left to the caller.
    return new Output(List.copyOf(issues));
  }

  public record Input(UpsertMcpProxyCommand command, String organizationId, String environmentId) {}

  public record Output(List<ValidationIssue> issues) {}
}
