/*
 * Fetches one page of a domain's agents by forwarding the ids plus page and perPage to
 * AmAgentClient.listAgents, returning the client's Page unchanged.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.agent;

import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.Page;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListAgentsUseCase {

  private final AmAgentClient amAgentClient;

  public Output execute(Input input) {
    return new Output(amAgentClient.listAgents(input.orgId(), input.envId(), input.domainId(), input.page(), input.perPage()));
  }

  /**
   * page and perPage are not range-checked, so zero or negative values reach the client as given.
   */
  public record Input(String orgId, String envId, String domainId, int page, int perPage) {}

  public record Output(Page<Agent> agents) {}
}
