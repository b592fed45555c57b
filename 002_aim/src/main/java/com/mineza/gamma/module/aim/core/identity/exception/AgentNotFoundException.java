/*
 * Signals a missing agent, handing the not-found base a fixed message plus the requested agent id.
 */
package com.mineza.gamma.module.aim.core.identity.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

    public class AgentNotFoundException extends NotFoundDomainException {

        public AgentNotFoundException(String agentId) {
            super("Agent not found.", agentId);
        }
    }
