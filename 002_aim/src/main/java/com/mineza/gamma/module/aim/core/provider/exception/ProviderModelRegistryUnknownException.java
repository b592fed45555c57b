package com.mineza.gamma.module.aim.core.provider.exception;

import com.mineza.gamma.module.aim.core.provider.model.RegistryModelRef;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** A model carried a registry reference (a template, a model) that the registry does not know. */
public class ProviderModelRegistryUnknownException extends ValidationDomainException {

    /**
     * The model named is the one from the reference, not a submitted model name.
     */
    public ProviderModelRegistryUnknownException(RegistryModelRef ref) {
        super("Model [" + ref.modelId() + "] is not in the registry entry [" + ref.templateId() + "]", "provider.model.registry_unknown");
    }
}
