package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanDetailsCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import io.gravitee.definition.model.v4.flow.Flow;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Inputs for an MCP plan, with its security variant in {@link #security()}.
 *
 * <p>Plan validation defaults to MANUAL and {@link #commentRequired()} defaults to
 * {@code false}.
 */
public interface CreateMcpProxyPlanCommand extends PlanDetailsCommand {

  /** Plan display name. Required. */
  @NotBlank String name();

  /** Plan-security variant — see {@link McpProxyPlanSecurity}. */
  @NotNull @Valid McpProxyPlanSecurity security();

  /** Optional plan description. */
  default @Nullable String description() { return null; }

  /** Optional plan characteristics. */
  default @Nullable List<String> characteristics() { return null; }

  /**
   * Default {@link PlanValidation#MANUAL}.
   */
  @NotNull default PlanValidation validation(){
   // Used when an implementation supplies no validation of its own.
   return PlanValidation.MANUAL;
  };

  /** Default {@code false}. */
  default boolean commentRequired() {
    // By default, subscribers are not asked for a comment.
    return false;
  }

  /**
   * Plan-scoped flows attached at plan creation. Empty by default.
   */
  default List<Flow> flows() { return List.of(); }

  /**
   * the restrictions on a plan. null default
   */
  default @Nullable PlanRestrictions restrictions(){
   // Null means the plan carries no restrictions.
   return null;
  };
}
