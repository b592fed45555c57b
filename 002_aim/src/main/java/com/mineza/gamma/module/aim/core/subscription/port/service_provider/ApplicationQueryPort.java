/*
 * Declares the application search that ListApplicationsUseCase calls with an owner id, an optional
 * text query and a result cap.
 */
package com.mineza.gamma.module.aim.core.subscription.port.service_provider;

import com.mineza.gamma.module.aim.core.subscription.model.Application;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Out-port for searching Gravitee applications.
 */
public interface ApplicationQueryPort {

    /**
     * ListApplicationsUseCase sends a null callerUserId for admins and a limit of MAX_RESULTS,
     * which is 20.
     */
    List<Application> search(ExecutionContext executionContext, @Nullable String callerUserId, @Nullable String query, int limit);
}
