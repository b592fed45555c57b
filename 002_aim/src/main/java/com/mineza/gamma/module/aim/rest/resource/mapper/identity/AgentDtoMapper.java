package com.mineza.gamma.module.aim.rest.resource.mapper.identity;

import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.NewAgent;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AgentResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CreateAgentRequest;

import org.jspecify.annotations.Nullable;

/**
 * Maps {@link Agent} and related core models to their HTTP DTO representations.
 */
public final class AgentDtoMapper {

  /**
   * Static helpers only; the private constructor prevents instances.
   */
  private AgentDtoMapper() {}

  /**
   * Maps an {@link Agent} to an {@link AgentResponse} DTO.
   *
   * @param agent the agent entity, may be {@code null}
   * @return the response DTO, or {@code null} if input is {@code null}
   */
  public static @Nullable AgentResponse toDto(@Nullable Agent agent) {
    // A null agent yields a null response instead of throwing.
    if (agent == null) {
      return null;
    }
    // A null identity-provider list stays null, distinct from an empty list, and provider order is
    // kept. The client secret is copied as the Agent holds it, so whatever is set there reaches
    // the response.
    return new AgentResponse(
      agent.id(),
      agent.name(),
      agent.description(),
      agent.type(),
      agent.subType(),
      agent.clientId(),
      agent.redirectUris(),
      agent.identityProviders() == null
        ? null
        : agent
          .identityProviders()
          .stream()
          .map(ip -> new AgentResponse.AgentIdentityProviderRefDto(ip.identity(), ip.priority(), ip.selectionRule()))
          .toList(),
      toSettingsDto(agent.settings()),
      agent.enabled(),
      agent.createdAt(),
      agent.updatedAt(),
      agent.clientSecret()
    );
  }

  /**
   * Maps a {@link CreateAgentRequest} DTO to a {@link NewAgent} value.
   *
   * @param dto the creation request body
   * @return the creation value
   */
  public static NewAgent toNewAgent(CreateAgentRequest dto) {
    // An absent SPIFFE block leaves the new agent's SPIFFE settings null. All other request fields
    // pass through unvalidated, nulls included.
    Agent.SpiffeSettings spiffe = dto.spiffe() == null
      ? null
      : new Agent.SpiffeSettings(dto.spiffe().trustDomain(), dto.spiffe().subject(), dto.spiffe().subjectMatchMode());
    return new NewAgent(
      dto.name(),
      dto.description(),
      dto.agentType(),
      dto.redirectUris(),
      dto.clientId(),
      dto.idpId(),
      dto.jwks(),
      dto.jwksUri(),
      spiffe,
      dto.cimdUrl()
    );
  }

  // ---- Private nested mapping helpers ----

  private static AgentResponse.@Nullable AgentSettingsDto toSettingsDto(Agent.@Nullable AgentSettings s) {
    // Null settings map to null, not to an empty settings DTO.
    if (s == null) {
      return null;
    }
    // Each settings block is mapped on its own. A missing block stays null while the others are
    // still filled.
    AgentResponse.OAuthSettingsDto oauth = s.oauth() == null
      ? null
      : new AgentResponse.OAuthSettingsDto(
        s.oauth().clientId(),
        s.oauth().redirectUris(),
        s.oauth().tokenEndpointAuthMethod(),
        s.oauth().jwks(),
        s.oauth().jwksUri(),
        s.oauth().grantTypes(),
        s.oauth().responseTypes(),
        s.oauth().scopes()
      );
    AgentResponse.AgentTypeSettingsDto agent = s.agent() == null
      ? null
      : new AgentResponse.AgentTypeSettingsDto(s.agent().agentType());
    AgentResponse.SpiffeSettingsDto spiffe = s.spiffe() == null
      ? null
      : new AgentResponse.SpiffeSettingsDto(s.spiffe().trustDomain(), s.spiffe().subject(), s.spiffe().subjectMatchMode());
    return new AgentResponse.AgentSettingsDto(oauth, agent, spiffe);
  }
}
