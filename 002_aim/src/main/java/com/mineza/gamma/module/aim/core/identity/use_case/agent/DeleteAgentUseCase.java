/*
 * Deletes one agent by passing the org, environment, domain and agent ids directly to
 * AmAgentClient.deleteAgent, with no validation and no return value.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.agent;

import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteAgentUseCase {

  private final AmAgentClient amAgentClient;

  public void execute(Input input) {
    amAgentClient.deleteAgent(input.orgId(), input.envId(), input.domainId(), input.agentId());
  }

  public record Input(String orgId, String envId, String domainId, String agentId) {}
}
