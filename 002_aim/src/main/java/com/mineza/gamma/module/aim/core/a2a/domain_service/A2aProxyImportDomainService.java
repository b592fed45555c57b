package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyImportPreview;
import com.mineza.gamma.module.aim.core.a2a.model.ImportA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.deployable.domain_service.ImportCommandValidation;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.validation.Validator;

import java.time.Clock;

import lombok.AllArgsConstructor;

/**
 * Turns an imported envelope into an A2A proxy, by delegation.
 *
 * <p>The envelope is read, validated and handed to the ordinary create path, so
 * the definition goes through the same write as a UI create.</p>
 */
@DomainService
@AllArgsConstructor
public class A2aProxyImportDomainService {

  private final A2aProxyImportReaderPort reader;

  private final A2aProxyWriteDomainService writeDomainService;

  private final Validator validator;

  private final Clock clock;

  /**
   * Plans are required on create. They are checked for security after envelope validation and
   * before any write, so a rejected envelope leaves APIM and Gamma untouched.
   */
  public A2aProxyGammaRecord importProxy(String envelopeJson, ExecutionContext ctx, String userId) {
    ImportA2aProxyCommand command = readAndValidate(envelopeJson, PlanRecovery.REQUIRED);
    // Runs after bean validation, so it only sees a command that is already well formed.
    A2aPlanSecurityValidator.validatePlans(command.plans(), command.identityProvider());

    return writeDomainService.create(command, ctx, userId, clock.instant());
  }

  /**
   * Preview of {@link #importProxy}: read and validate exactly like the real
   * import and summarize what it would create, without writing to APIM or Gamma.
   */
  public A2aProxyImportPreview preview(String envelopeJson) {
    // Must run the same steps as importProxy. Then a preview that passes means the real import
    // clears the same checks, and only write failures remain.
    ImportA2aProxyCommand command = readAndValidate(envelopeJson, PlanRecovery.REQUIRED);
    A2aPlanSecurityValidator.validatePlans(command.plans(), command.identityProvider());
    return A2aProxyImportPreview.of(command);
  }

  /**
   * Single-envelope pipeline, shared by {@link #importProxy} and
   * {@link A2aProxyImportUpdateDomainService}.
   *
   * @param planRecovery how the envelope's plans are handled before validation
   *                     (required on create, ignored on update)
   */
  public ImportA2aProxyCommand readAndValidate(String envelopeJson, PlanRecovery planRecovery) {
    // The reader applies the plan recovery mode before validation. Validation details are passed
    // through unchanged.
    return ImportCommandValidation.requireValid(
      validator,
      reader.read(envelopeJson, planRecovery),
      InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
      details -> details
    );
  }
}
