/*
 * Lists the identity providers of a domain by forwarding the org, environment and domain ids to
 * AmDirectoryClient.listIdentityProviders and returning the list as received, with no filtering or
 * sorting.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.identity_provider;

import com.mineza.gamma.module.aim.core.identity.model.IdentityProvider;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListIdentityProvidersUseCase {

  private final AmDirectoryClient amDirectoryClient;

  public Output execute(Input input) {
    return new Output(amDirectoryClient.listIdentityProviders(input.orgId(), input.envId(), input.domainId()));
  }

  public record Input(String orgId, String envId, String domainId) {}

  public record Output(List<IdentityProvider> identityProviders) {}
}
