package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Request to update the workspace router: the new request- and response-pipeline steps. A {@code null} list is
 * treated as empty.
 */
public record UpdateWorkspaceRouterRequest(@Nullable List<@Valid @NotNull RouterPolicyStepDto> request,
                                           @Nullable List<@Valid @NotNull RouterPolicyStepDto> response) {

  /**
   * An omitted pipeline becomes an empty list, so the core definition never holds null. Sending
   * only request therefore passes an empty response pipeline rather than leaving it unset.
   */
  public RouterDefinition toCore() {
    return new RouterDefinition(
      this.request == null ? List.of() : this.request.stream().map(RouterPolicyStepDto::toCore).toList(),
      this.response == null ? List.of() : this.response.stream().map(RouterPolicyStepDto::toCore).toList()
    );
  }
}
