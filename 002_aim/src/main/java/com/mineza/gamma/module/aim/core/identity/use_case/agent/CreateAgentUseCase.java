/*
 * Validates a NewAgent spec and, only if it passes, sends it with the org, environment and domain
 * ids to AmAgentClient.createAgent, returning the created Agent in Output. Any failed check throws
 * InvalidAgentRequestException before the client is called.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.identity.exception.InvalidAgentRequestException;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.NewAgent;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import java.net.URI;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateAgentUseCase {

  private final AmAgentClient amAgentClient;

  public Output execute(Input input) {
    validate(input.spec());
    return new Output(amAgentClient.createAgent(input.orgId(), input.envId(), input.domainId(), input.spec()));
  }

  private static void validate(NewAgent spec) {
    // Checks run in this order, so a spec with a malformed jwks fails on that rule even if it also
    // breaks the exclusivity rules.
    if (spec.jwks() != null && !isValidJwks(spec.jwks())) {
      throw new InvalidAgentRequestException("jwks must be an object with a non-empty 'keys' array");
    }
    // A blank cimdUrl counts as absent and skips both cimdUrl checks; a blank jwksUri likewise
    // does not count as a key source.
    boolean cimd = spec.cimdUrl() != null && !spec.cimdUrl().isBlank();
    if (cimd) {
      boolean hasOtherKeySource = spec.jwks() != null
        || (spec.jwksUri() != null && !spec.jwksUri().isBlank())
        || spec.spiffe() != null;
      if (hasOtherKeySource) {
        throw new InvalidAgentRequestException("cimdUrl is mutually exclusive with jwks/jwksUri/spiffe");
      }
      if (!isHttpUrl(spec.cimdUrl())) {
        throw new InvalidAgentRequestException("cimdUrl must be an http(s) URL");
      }
    }
    // This rule applies even without cimdUrl; jwks together with jwksUri is still accepted.
    if (spec.spiffe() != null) {
      boolean hasJwks = spec.jwks() != null || (spec.jwksUri() != null && !spec.jwksUri().isBlank());
      if (hasJwks) {
        throw new InvalidAgentRequestException("jwks/jwksUri and spiffe are mutually exclusive");
      }
    }
  }

  private static boolean isValidJwks(JsonNode jwks) {
    if (!jwks.isObject()) {
      return false;
    }
    JsonNode keys = jwks.get("keys");
    // {"keys":[]} is rejected because the array needs at least one element.
    return keys != null && keys.isArray() && keys.size() > 0;
  }

  private static boolean isHttpUrl(String url) {
    try {
      URI uri = URI.create(url);
      String scheme = uri.getScheme();
      // "https:foo" has no host and is rejected; bad syntax makes URI.create throw, which maps to
      // false.
      return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  public record Input(String orgId, String envId, String domainId, NewAgent spec) {}

  public record Output(Agent agent) {}
}
