package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** Refuses a router step on a phase its policy does not support on an LLM proxy. */
public class RouterPolicyPhaseException extends ValidationDomainException {

    /**
     * The phase is shown as given. Its own code sets it apart from the other router refusals.
     */
    public RouterPolicyPhaseException(final String policy, final String phase) {
        super("Policy " + policy + " does not support the " + phase + " phase on an LLM proxy.", "ai_workspace.router.unsupported_phase");
    }
}
