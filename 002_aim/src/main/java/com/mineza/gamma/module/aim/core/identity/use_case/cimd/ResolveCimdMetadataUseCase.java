/*
 * Asks AmDirectoryClient to resolve CimdMetadata for a url within an org, environment and domain,
 * returning it in Output; unlike CreateAgentUseCase, the url is not checked for an http(s) scheme
 * here.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.cimd;

import com.mineza.gamma.module.aim.core.identity.model.CimdMetadata;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ResolveCimdMetadataUseCase {

  private final AmDirectoryClient amDirectoryClient;

  public Output execute(Input input) {
    return new Output(amDirectoryClient.resolveCimdMetadata(input.orgId(), input.envId(), input.domainId(), input.url()));
  }

  public record Input(String orgId, String envId, String domainId, String url) {}

  public record Output(CimdMetadata metadata) {}
}
