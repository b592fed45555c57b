/*
 * Declares the outbound port that searches API tool sources on behalf of a user and returns one
 * page of matches per call.
 */
package com.mineza.gamma.module.aim.core.tool.port.service_provider;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolSource;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

/**
 * Outbound port — pages through the API tool sources available to the caller.
 */
public interface ApiToolSourceProviderPort {
    /**
     * Only query is nullable here; the user id and admin flag describe the caller, and page and
     * perPage go to the implementation unchanged.
     */
    Page<ApiToolSource> search(ExecutionContext executionContext,
                               String userId,
                               boolean isAdmin,
                               @Nullable String query,
                               int page,
                               int perPage);
}
