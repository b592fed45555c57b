/*
 * Sets an identity provider on an agent, where idpId may be null: it first fetches the agent to
 * learn its type from subType, then calls AmAgentClient.setIdentityProvider and returns the
 * updated Agent.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.identity_provider;

import com.mineza.gamma.module.aim.core.identity.exception.InvalidAgentRequestException;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.AgentType;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class SetIdentityProviderUseCase {

  private final AmAgentClient amAgentClient;

  public Output execute(Input input) {
    AgentType type = AgentType.parse(
      amAgentClient.findAgent(input.orgId(), input.envId(), input.domainId(), input.agentId()).subType()
    );
    // Only a non-null idpId is refused for AUTONOMOUS agents, so null passes for every type; this
    // check is why findAgent must run before the update.
    if (type == AgentType.AUTONOMOUS && input.idpId() != null) {
      throw new InvalidAgentRequestException("Identity providers are not supported for autonomous agents");
    }
    return new Output(
      amAgentClient.setIdentityProvider(input.orgId(), input.envId(), input.domainId(), input.agentId(), input.idpId())
    );
  }

  public record Input(String orgId, String envId, String domainId, String agentId, @Nullable String idpId) {}

  public record Output(Agent agent) {}
}
