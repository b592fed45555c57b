/*
 * Validation error for an agent request that breaks a rule, built from a message and, optionally,
 * a technical code.
 */
package com.mineza.gamma.module.aim.core.identity.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

    public class InvalidAgentRequestException extends ValidationDomainException {

        public InvalidAgentRequestException(String message) {
            super(message);
        }

        public InvalidAgentRequestException(String message, String technicalCode) {
            super(message, technicalCode);
        }
    }
