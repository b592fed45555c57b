/*
 * Copies an application's id, name and owner name into the response DTO through a single static
 * method; the class holds no state and cannot be instantiated.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper;

import com.mineza.gamma.module.aim.core.subscription.model.Application;
import com.mineza.gamma.module.aim.rest.resource.dto.ApplicationResponse;

/**
 * Projects the core {@link Application} into the {@link ApplicationResponse} DTO.
 */
public final class ApplicationDtoMapper {

    private ApplicationDtoMapper() {}

    public static ApplicationResponse toDto(Application application) {
        return new ApplicationResponse(application.id(), application.name(), application.ownerName());
    }
}
