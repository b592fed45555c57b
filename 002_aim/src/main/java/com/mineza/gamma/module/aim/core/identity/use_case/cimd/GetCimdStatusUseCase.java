/*
 * Reads the cimd status of a domain by passing the org, environment and domain ids to
 * AmDirectoryClient.getCimdStatus and wrapping the CimdStatus in Output.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.cimd;

import com.mineza.gamma.module.aim.core.identity.model.CimdStatus;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetCimdStatusUseCase {

  private final AmDirectoryClient amDirectoryClient;

  public Output execute(Input input) {
    return new Output(amDirectoryClient.getCimdStatus(input.orgId(), input.envId(), input.domainId()));
  }

  public record Input(String orgId, String envId, String domainId) {}

  public record Output(CimdStatus status) {}
}
