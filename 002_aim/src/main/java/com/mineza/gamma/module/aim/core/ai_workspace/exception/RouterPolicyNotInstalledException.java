package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** Refuses a router step whose policy is not installed: the gateway would skip it. */
public class RouterPolicyNotInstalledException extends ValidationDomainException {

    /**
     * Refusing here keeps a step from being stored that the gateway would skip without notice.
     */
    public RouterPolicyNotInstalledException(final String policy) {
        super("Policy " + policy + " is not installed; the gateway would skip it.", "ai_workspace.router.policy_not_installed");
    }
}
