package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.exception.InvalidA2aProxyRequestException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.DeclaredResources;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Verifies that an OAUTH2 plan names an oauth2 resource the A2A proxy declares.
 */
public final class A2aOAuth2ResourceValidator {

  private static final Logger log = NodeLoggerFactory.getLogger(A2aOAuth2ResourceValidator.class);

  /** Opening of an EL expression: {@code {} followed by {@code #}, {@code T} or {@code (}. */
  private static final Pattern EXPRESSION_OPENER = Pattern.compile("\\{ *[#T(]");

  private A2aOAuth2ResourceValidator() {}

  /**
   * Verifies the plan names an oauth2 resource declared on the proxy. Security other than
   * OAUTH2 is not checked, and an EL-valued resource name is accepted without matching since it
   * is only resolved at the gateway.
   *
   * @param proxyId the host proxy whose resources are consulted
   * @param security the plan's security configuration; only {@link A2aProxyPlanSecurity.OAuth2} is checked
   * @throws A2aProxyNotFoundException if the caller cannot see the proxy
   * @throws TechnicalDomainException if the proxy's API definition could not be read
   * @throws InvalidA2aProxyRequestException if the resource is not on the proxy, or is missing outright
   */
  public static void ensureOAuth2ResourceDeclared(
    A2aProxyLookupDomainService lookupService,
    ExecutionContext executionContext,
    boolean isAdmin,
    String userId,
    String proxyId,
    A2aProxyPlanSecurity security
  ) {
    // Any other security type, and a null security (instanceof is false on null), passes
    // unchecked.
    if (!(security instanceof A2aProxyPlanSecurity.OAuth2 oauth2)) {
      return;
    }

    // A null configuration is treated the same as a missing resource name.
    String requested = oauth2.configuration() == null ? null : oauth2.configuration().oauthResource();
    if (requested == null || requested.isBlank()) {
      throw new InvalidA2aProxyRequestException(
        "OAUTH2 plan names no oauth2 resource. Set 'oauthResource' to a resource declared on this A2A proxy."
      );
    }

    // The EL check runs before the lookup, so an expression-valued name never triggers the
    // visibility or readability errors below.
    if (isExpression(requested)) {
      log.warn(
        "Not verifying the oauth2 resource for A2A proxy [{}]: '{}' is EL-valued, so its resolved " +
        "name is only knowable at the gateway.",
        proxyId,
        requested
      );
      return;
    }

    DeclaredResources declared = lookupService.findDeclaredResources(executionContext, isAdmin, userId, proxyId);

    // This switch has no default branch, so it compiles only while every DeclaredResources subtype
    // is covered. A new subtype must be handled here.
    switch (declared) {
      case DeclaredResources.ProxyNotVisible ignored -> throw new A2aProxyNotFoundException(proxyId);
      case DeclaredResources.DefinitionUnreadable ignored -> throw new TechnicalDomainException(
        "Cannot verify the oauth2 resource for A2A proxy [" + proxyId + "]: its API definition could not be read."
      );
      case DeclaredResources.Names(Set<String> names) -> {
        // Exact, case-sensitive match against the declared names.
        if (!names.contains(requested)) {
          throw new InvalidA2aProxyRequestException(
            "OAUTH2 plan references resource '" +
            requested +
            "', which is not declared on this A2A proxy. " +
            "Declared resources: " +
            (names.isEmpty() ? "none" : names.stream().sorted().collect(Collectors.joining(", ")))
          );
        }
      }
    }
  }

  /**
   * Whether a configured value contains an EL expression opener and so cannot be matched as a name.
   */
  public static boolean isExpression(String oauthResource) {
    // find(), not matches(), so an opener anywhere counts. Spaces are allowed after the brace:
    // "idp-{ #x}" is treated as an expression.
    return EXPRESSION_OPENER.matcher(oauthResource).find();
  }
}
