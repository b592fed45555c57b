/*
 * Turns identity core models into response records through overloaded static toDto methods. The
 * compiler picks the overload from the argument's declared type. Each method copies fields by
 * position without null checks, so a null argument throws NullPointerException at its first
 * accessor call.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper.identity;

import com.mineza.gamma.module.aim.core.identity.model.CimdMetadata;
import com.mineza.gamma.module.aim.core.identity.model.CimdStatus;
import com.mineza.gamma.module.aim.core.identity.model.IdentityProvider;
import com.mineza.gamma.module.aim.core.identity.model.TrustDomain;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CimdMetadataResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CimdStatusResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.IdentityProviderResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.TrustDomainResponse;

/**
 * Converts core identity domain objects to their HTTP representation.
 */
public final class IdentityDtoMapper {

  /**
   * Only static converters live here, so construction is blocked.
   */
  private IdentityDtoMapper() {}

  /**
   * Only id, name and type are exposed.
   */
  public static IdentityProviderResponse toDto(IdentityProvider idp) {
    return new IdentityProviderResponse(idp.id(), idp.name(), idp.type());
  }

  /**
   * Both bundleSource and jwksUrl are passed through unchanged.
   */
  public static TrustDomainResponse toDto(TrustDomain td) {
    return new TrustDomainResponse(td.id(), td.name(), td.bundleSource(), td.jwksUrl());
  }

  /**
   * Only the enabled flag is carried into the response.
   */
  public static CimdStatusResponse toDto(CimdStatus s) {
    return new CimdStatusResponse(s.enabled());
  }

  /**
   * The raw metadata is returned next to the parsed fields, so clients can see values that the
   * parsed fields do not cover.
   */
  public static CimdMetadataResponse toDto(CimdMetadata m) {
    return new CimdMetadataResponse(
      m.clientName(),
      m.redirectUris(),
      m.grantTypes(),
      m.responseTypes(),
      m.scopes(),
      m.tokenEndpointAuthMethod(),
      m.applicationType(),
      m.jwksUri(),
      m.raw()
    );
  }
}
