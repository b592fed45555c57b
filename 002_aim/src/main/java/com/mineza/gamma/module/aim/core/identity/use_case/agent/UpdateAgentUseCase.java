/*
 * Forwards a name and description change for one agent to AmAgentClient.updateAgent and returns
 * the resulting Agent in Output.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.agent;

import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class UpdateAgentUseCase {

  private final AmAgentClient amAgentClient;

  public Output execute(Input input) {
    return new Output(
      amAgentClient.updateAgent(input.orgId(), input.envId(), input.domainId(), input.agentId(), input.name(), input.description())
    );
  }

  /**
   * name and description may be null; they are passed on as they are, and the meaning of null is
   * left to the client.
   */
  public record Input(String orgId, String envId, String domainId, String agentId, @Nullable String name, @Nullable String description) {}

  public record Output(Agent agent) {}
}
