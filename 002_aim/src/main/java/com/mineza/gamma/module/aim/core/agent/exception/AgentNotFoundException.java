/*
 * Not-found exception whose message embeds the id in brackets; for example, id 42 gives "Agent
 * [42] not found".
 */
package com.mineza.gamma.module.aim.core.agent.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class AgentNotFoundException extends NotFoundDomainException {

    public AgentNotFoundException(String id) {
        super("Agent [" + id + "] not found");
    }
}
