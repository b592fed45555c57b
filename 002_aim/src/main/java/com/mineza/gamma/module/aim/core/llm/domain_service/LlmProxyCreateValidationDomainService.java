/*
 * Static checks on a proxy creation command, with no instances: validate refuses non-UNIVERSAL
 * types and then validates the providers, and requireIdentity returns the command's entity id as
 * given.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyTypeNotImplementedException;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;

/** Validation of a proxy creation command. */
public final class LlmProxyCreateValidationDomainService {

    private LlmProxyCreateValidationDomainService() {}

    /** The commanded entity id. */
    public static String requireIdentity(CreateLlmProxyCommand command) {
        return command.entityId();
    }

    public static void validate(CreateLlmProxyCommand command) {
        // The type is checked first, so a non-UNIVERSAL command fails on its type before its
        // providers are looked at.
        if (command.type() != LlmType.UNIVERSAL) {
            throw new LlmProxyTypeNotImplementedException(command.type());
        }
        LlmProviderValidationDomainService.validateAll(command.providers());
    }
}
