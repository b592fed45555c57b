/*
 * Builds a summary of an org's stored AmConnection from AmConnectionRepository: one findByOrg
 * lookup supplies the URL and id fields, and a separate hasTokenForOrg call reports whether a
 * token exists.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.connection;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class GetAmConnectionUseCase {

  private final AmConnectionRepository amConnectionRepository;

  public Output execute(Input input) {
    Optional<AmConnection> connection = amConnectionRepository.findByOrg(input.orgId());
    // baseUrl is never null in Output: both a missing connection and a connection with a null
    // baseUrl give "".
    String baseUrl = connection.map(c -> c.baseUrl() == null ? "" : c.baseUrl()).orElse("");
    boolean hasToken = amConnectionRepository.hasTokenForOrg(input.orgId());
    // When no connection is stored, these four fields are null, while hasAccessToken still comes
    // from its own repository call.
    String environmentId = connection.map(AmConnection::environmentId).orElse(null);
    String defaultDomainId = connection.map(AmConnection::defaultDomainId).orElse(null);
    String defaultDomainHrid = connection.map(AmConnection::defaultDomainHrid).orElse(null);
    String gatewayUrl = connection.map(AmConnection::gatewayUrl).orElse(null);
    return new Output(baseUrl, hasToken, environmentId, defaultDomainId, defaultDomainHrid, gatewayUrl);
  }

  public record Input(String orgId) {}

  public record Output(
    String baseUrl,
    boolean hasAccessToken,
    @Nullable String environmentId,
    @Nullable String defaultDomainId,
    @Nullable String defaultDomainHrid,
    @Nullable String gatewayUrl
  ) {}
}
