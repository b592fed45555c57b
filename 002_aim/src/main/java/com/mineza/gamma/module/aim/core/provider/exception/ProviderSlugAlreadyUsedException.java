package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/**
 * Another provider of the environment already uses the slug.
 */
public class ProviderSlugAlreadyUsedException extends ConflictDomainException {

    /**
     * The slug, not the environment, is the conflict's second argument.
     */
    public ProviderSlugAlreadyUsedException(String environmentId, String slug) {
        super("A provider with slug [" + slug + "] already exists in environment [" + environmentId + "]", slug);
    }
}
