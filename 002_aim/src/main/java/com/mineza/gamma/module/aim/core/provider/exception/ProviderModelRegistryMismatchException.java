package com.mineza.gamma.module.aim.core.provider.exception;

import com.mineza.gamma.module.aim.core.provider.model.RegistryModelRef;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A model is not compatible with the registry entry it was submitted with.
 */
public class ProviderModelRegistryMismatchException extends ValidationDomainException {

    /**
     * Both the model and the template IDs come from ref, so a null ref throws before the message
     * is built.
     */
    public ProviderModelRegistryMismatchException(String modelName, RegistryModelRef ref) {
        super("Model [" + modelName + "] cannot take the registry entry of [" + ref.modelId() + "] in [" + ref.templateId() + "]", "provider.model.registry_mismatch");
    }
}
