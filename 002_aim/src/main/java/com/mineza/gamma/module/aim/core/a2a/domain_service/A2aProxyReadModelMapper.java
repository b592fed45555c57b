/*
 * Both methods are static and keep no state. With no Gamma record they return the APIM model as
 * is. Otherwise they build a new one: entityId comes from Gamma even when it is null, and context
 * path, target URL and (for the detail) upstream auth are coalesced. Every other field is kept
 * from APIM.
 */
package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;

import org.jspecify.annotations.Nullable;

/**
 * Merges the Gamma management metadata into the APIM-sourced read models, for
 * both the list and the detail. The Gamma values win when present; APIM stays
 * the fallback.
 */
public final class A2aProxyReadModelMapper {

  private A2aProxyReadModelMapper() {}

  public static A2aProxy enrichListItem(A2aProxy apim, @Nullable A2aProxyGammaRecord gamma) {
    if (gamma == null) {
      return apim;
    }
    // Example: a Gamma contextPath of null with an APIM value of "/a" gives "/a"; a Gamma value of
    // "/b" gives "/b".
    return new A2aProxy(
      apim.id(),
      gamma.entityId(),
      coalesce(gamma.contextPath(), apim.contextPath()),
      apim.name(),
      apim.status(),
      coalesce(gamma.targetUrl(), apim.targetUrl())
    );
  }

  public static A2aProxyDetail mergeDetail(A2aProxyDetail apim, @Nullable A2aProxyGammaRecord gamma) {
    if (gamma == null) {
      return apim;
    }
    // Connection URL and plans stay as APIM gave them; the lookup service sets both after this
    // merge.
    return new A2aProxyDetail(
      apim.id(),
      gamma.entityId(),
      apim.name(),
      apim.status(),
      apim.apiVersion(),
      apim.visibility(),
      apim.createdAt(),
      apim.updatedAt(),
      apim.primaryOwner(),
      apim.description(),
      coalesce(gamma.contextPath(), apim.contextPath()),
      coalesce(gamma.targetUrl(), apim.targetUrl()),
      apim.connectionUrl(),
      coalesce(gamma.upstreamAuth(), apim.upstreamAuth()),
      apim.plans()
    );
  }

  @Nullable
  private static <T> T coalesce(@Nullable T preferred, @Nullable T fallback) {
    return preferred != null ? preferred : fallback;
  }
}
