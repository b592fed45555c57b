package com.mineza.gamma.module.aim.core.apim_api.domain_service;

import com.mineza.gamma.module.aim.core.apim_api.exception.ApiNotImportableException;
import com.mineza.gamma.module.aim.core.apim_api.port.service_provider.ImportableApiLookupPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.DomainService;

import lombok.RequiredArgsConstructor;

/**
 * Checks whether an API can be imported, and returns the API name from the same lookup. Only a
 * {@code V4 HTTP proxy with an OpenAPI specification} qualifies; any other lookup status is refused
 * with that status, so the refusal says why.
 */
@DomainService
@RequiredArgsConstructor
public class ImportableApiDomainService {

  private final ImportableApiLookupPort lookup;

  /**
   * @return the API name, when it is retrievable and importable
   * @throws ApiNotImportableException when the API is not importable, or not retrievable
   */
  public String requireImportable(String organizationId, String environmentId, String apiId, User viewer) {
    // The status and the name come from one lookup, so the name returned is the one the
    // importability check saw.
    ImportableApiLookupPort.ApiLookup found = lookup.find(organizationId, environmentId, apiId, viewer);
    // Any status other than IMPORTABLE is refused. The exception keeps the status, so callers can
    // tell not found, forbidden and not importable apart.
    if (found.status() != ImportableApiLookupPort.Status.IMPORTABLE) {
      throw new ApiNotImportableException(found.status(), apiId);
    }
    // Reached only for IMPORTABLE, the one status whose lookup is built with a name.
    return found.name();
  }
}
