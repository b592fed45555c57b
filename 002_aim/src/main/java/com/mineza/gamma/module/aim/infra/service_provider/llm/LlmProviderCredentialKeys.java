package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;

import java.util.Optional;

/**
 * Maps a catalog source's {@link AuthMethod.Type} to the credential field name of the
 * {@link LlmProviderAuth.AuthType} with the same name.
 */
public final class LlmProviderCredentialKeys {

    private LlmProviderCredentialKeys() {}

    public static Optional<String> fieldName(AuthMethod.Type type) {
        // valueOf throws IllegalArgumentException if LlmProviderAuth.AuthType has no constant with
        // the same name, so the two enums must keep matching names.
        return LlmProviderAuth.AuthType.valueOf(type.name()).credentialField();
    }
}
