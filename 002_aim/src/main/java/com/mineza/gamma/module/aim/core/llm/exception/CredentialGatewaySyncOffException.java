package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The provider keeps its credential in the vault, and credential sync to the gateway is switched off.
 */
public class CredentialGatewaySyncOffException extends ValidationDomainException {

    /**
     * The provider name is concatenated as given, so a null name would print as "null" in the
     * message.
     */
    public CredentialGatewaySyncOffException(String providerName) {
        super(
            "Provider " +
            providerName +
            " keeps its credential in the vault, and credential sync to the gateway is turned off. Ask your platform administrator to turn credential sync on once every gateway is upgraded.",
            "llm.provider.credential_sync_off"
        );
    }
}
