/*
 * Looks up a single agent by org, environment, domain and agent id through AmAgentClient.findAgent
 * and wraps whatever the client returns in Output, without checking or transforming it.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.agent;

import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetAgentUseCase {

  private final AmAgentClient amAgentClient;

  public Output execute(Input input) {
    return new Output(amAgentClient.findAgent(input.orgId(), input.envId(), input.domainId(), input.agentId()));
  }

  public record Input(String orgId, String envId, String domainId, String agentId) {}

  public record Output(Agent agent) {}
}
