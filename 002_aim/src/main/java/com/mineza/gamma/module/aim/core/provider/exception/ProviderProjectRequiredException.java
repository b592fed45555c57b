package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A service account was given without a Project ID.
 */
public class ProviderProjectRequiredException extends ValidationDomainException implements ProviderPreEgressRefusal {

    /**
     * This is a ProviderPreEgressRefusal: the missing Project ID is caught before any outbound
     * call.
     */
    public ProviderProjectRequiredException() {
        super("Enter the Project ID. A service account needs one.", "provider.project.required");
    }
}
