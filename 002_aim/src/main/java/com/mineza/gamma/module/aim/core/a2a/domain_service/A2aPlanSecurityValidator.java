package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.InvalidA2aProxyRequestException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.deployable.model.OnPlanCreate;

import io.gravitee.node.logging.NodeLoggerFactory;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.groups.Default;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Validates the {@link CreateA2aProxyPlanCommand plans} and the identity provider submitted with
 * A2A proxy creation.
 *
 * <p>An OAUTH2 plan names its oauth2 resource; a new proxy declares only the resource of the
 * identity provider supplied with it, so the plan's name is checked against that provider.
 */
public final class A2aPlanSecurityValidator {

  private static final Logger log = NodeLoggerFactory.getLogger(A2aPlanSecurityValidator.class);

  /**
   * Built once and shared; Bean Validation validators are thread-safe.
   */
  private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

  private A2aPlanSecurityValidator() {}

  /**
   * Validates each plan and the identity provider submitted with the proxy.
   *
   * @param plans the plans to create
   * @param identityProvider the provider this proxy declares, if any
   * @throws InvalidA2aProxyRequestException if any plan or the provider fails validation
   */
  public static void validatePlans(
    List<? extends CreateA2aProxyPlanCommand> plans,
    @Nullable A2aIdentityProviderCommand identityProvider
  ) {
    // Order matters because the first failure throws. The provider's own constraints come first,
    // then the unused-provider rule, then each plan in list order. Later problems go unreported.
    validateIdentityProvider(identityProvider);
    rejectUnusedIdentityProvider(plans, identityProvider);
    // With an empty plan list, only the provider checks run. A supplied provider then fails
    // because no plan uses OAUTH2.
    for (CreateA2aProxyPlanCommand plan : plans) {
      // The cross-check runs before the plan's own Bean Validation, so a name mismatch is reported
      // even if other fields would also fail.
      rejectOAuth2WithoutMatchingProvider(plan, identityProvider);
      validatePlan(plan);
    }
  }

  /**
   * Rejects a supplied identity provider when no plan uses OAUTH2, since the resource it declares
   * would go unreferenced.
   */
  private static void rejectUnusedIdentityProvider(
    List<? extends CreateA2aProxyPlanCommand> plans,
    @Nullable A2aIdentityProviderCommand identityProvider
  ) {
    if (identityProvider == null) {
      return;
    }
    // One OAUTH2 plan is enough, even one naming no resource or an EL value.
    boolean hasOAuth2 = plans.stream().anyMatch(p -> p.security() instanceof A2aProxyPlanSecurity.OAuth2);
    if (!hasOAuth2) {
      throw new InvalidA2aProxyRequestException(
        "An 'identityProvider' was supplied but no plan uses OAUTH2, so the resource it declares would go " +
        "unreferenced. Add an OAUTH2 plan naming '" +
        identityProvider.name() +
        "', or omit the provider and declare the " +
        "resource from the Resources page instead."
      );
    }
  }

  private static void validateIdentityProvider(@Nullable A2aIdentityProviderCommand identityProvider) {
    if (identityProvider == null) {
      return;
    }
    Set<ConstraintViolation<A2aIdentityProviderCommand>> violations = VALIDATOR.validate(identityProvider);
    if (!violations.isEmpty()) {
      throw new InvalidA2aProxyRequestException(joinMessages(violations));
    }
  }

  /**
   * Runs Bean Validation against the plan security with the {@link Default} and
   * {@link OnPlanCreate} groups.
   */
  public static void validatePlan(CreateA2aProxyPlanCommand plan) {
    Set<ConstraintViolation<A2aProxyPlanSecurity>> violations = VALIDATOR.validate(
      plan.security(),
      Default.class,
      OnPlanCreate.class
    );
    if (!violations.isEmpty()) {
      throw new InvalidA2aProxyRequestException(joinMessages(violations));
    }
  }

  /**
   * Requires an OAUTH2 plan naming an oauth2 resource to come with an identity provider of that
   * name. An EL-valued name is accepted without matching, since it is resolved per request at the
   * gateway.
   */
  private static void rejectOAuth2WithoutMatchingProvider(
    CreateA2aProxyPlanCommand plan,
    @Nullable A2aIdentityProviderCommand identityProvider
  ) {
    // Plans with no configuration, or a null or blank name, skip this check. Only validatePlan
    // applies to them.
    if (!(plan.security() instanceof A2aProxyPlanSecurity.OAuth2 oauth2) || oauth2.configuration() == null) {
      return;
    }
    String named = oauth2.configuration().oauthResource();
    if (named == null || named.isBlank()) {
      return;
    }

    // The provider requirement comes before the EL check, so even an EL-valued name needs a
    // provider.
    if (identityProvider == null) {
      throw new InvalidA2aProxyRequestException(
        "OAUTH2 plans created together with an A2A proxy require an 'identityProvider' for the module to declare, " +
        "since a new proxy declares no oauth2 resource for the plan to reference. Supply one, or declare the " +
        "resource on the API first and add the plan afterwards."
      );
    }

    if (A2aOAuth2ResourceValidator.isExpression(named)) {
      log.warn(
        "Accepting OAUTH2 plan with expression-valued oauthResource '{}' alongside declared provider '{}': " +
        "the name is resolved per request at the gateway, so it cannot be matched here.",
        named,
        identityProvider.name()
      );
      return;
    }

    // Exact, case-sensitive equality with the provider name.
    if (!named.equals(identityProvider.name())) {
      throw new InvalidA2aProxyRequestException(
        "OAUTH2 plan names oauth2 resource '" +
        named +
        "', but the identity provider declared with this proxy is named '" +
        identityProvider.name() +
        "'. A plan naming a resource that will not exist deploys and then fails every request " +
        "closed."
      );
    }
  }

  /**
   * The same message from several constraints appears once. Sorting makes the text independent of
   * Set iteration order. Messages are joined by single spaces.
   */
  private static String joinMessages(Set<? extends ConstraintViolation<?>> violations) {
    return violations
      .stream()
      .map(ConstraintViolation::getMessage)
      .distinct()
      .sorted(Comparator.naturalOrder())
      .collect(Collectors.joining(" "));
  }
}
