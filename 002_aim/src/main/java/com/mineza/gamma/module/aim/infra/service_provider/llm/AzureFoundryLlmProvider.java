/*
 * Maps a catalog source definition to an LLM provider definition. of passes provider definitions
 * through unchanged, derives one from a Microsoft Foundry source, and returns empty for null or
 * any other type. derive and baseUrl build that derived definition.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.provider.model.AzureFoundrySurface;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

final class AzureFoundryLlmProvider {

    private AzureFoundryLlmProvider() {}

    static Optional<LlmProviderSourceDef> of(@Nullable SourceDefinition definition) {
        // The null case is needed because a switch on a null selector would otherwise throw,
        // though derive can still throw for a Foundry source with no account.
        return switch (definition) {
            case LlmProviderSourceDef def -> Optional.of(def);
            case AzureFoundrySourceDef foundry -> Optional.of(derive(foundry));
            case null, default -> Optional.empty();
        };
    }

    static LlmProviderSourceDef derive(AzureFoundrySourceDef def) {
        // The account name is required because it becomes the provider name and, when no endpoint
        // is configured, the host as well.
        if (!StringUtils.hasText(def.accountName())) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_SOURCE_INCOMPLETE,
                "A Microsoft Foundry catalog source names no account, so it carries neither a provider name nor a host."
            );
        }
        return new LlmProviderSourceDef(
            def.accountName(),
            baseUrl(def),
            LlmRequestFormat.OPEN_AI_COMPATIBLE,
            new AuthMethod(AuthMethod.Type.BEARER, null)
        );
    }

    private static String baseUrl(AzureFoundrySourceDef def) {
        // A configured inference endpoint takes priority; otherwise the account name becomes the
        // subdomain of a default host. Either form then goes through AzureFoundrySurface.v1.
        String configured = StringUtils.hasText(def.inferenceEndpoint())
            ? def.inferenceEndpoint()
            : "https://" + def.accountName() + ".openai.azure.com";
        return AzureFoundrySurface.v1(configured);
    }
}
