/*
 * Duplicates an APIM v4 API and reports the new API's id and the context path it serves. The
 * source API is read first, then duplicate options are built from the requested context path, an
 * optional version and the field names to filter, and APIM's duplicate service creates the copy.
 * Each filtered field name must exactly match a DuplicateOptions.FilteredFieldsEnum constant, or
 * valueOf throws IllegalArgumentException before anything is duplicated.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicatedApi;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;

import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.DuplicateOptions;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiDuplicateService;
import io.gravitee.rest.api.service.v4.ApiSearchService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Duplicates a v4 api within the given {@code ExecutionContext}.
 */
@Component
@RequiredArgsConstructor
public class ApimDeployableDuplicator implements DeployableApimDuplicatorPort {

    private final ApiDuplicateService apiDuplicateService;
    private final ApiSearchService apiSearchService;

    @Override
    public DuplicatedApi duplicate(
        String sourceApiId,
        String contextPath,
        @Nullable String version,
        List<String> filteredFieldNames,
        ExecutionContext executionContext
    ) {
        // The source is read in the same execution context the duplicate is created in.
        var source = apiSearchService.findById(executionContext, sourceApiId);

        var options = DuplicateOptions
            .builder()
            .contextPath(contextPath)
            .version(version)
            .filteredFields(
                filteredFieldNames.stream().map(DuplicateOptions.FilteredFieldsEnum::valueOf).toList()
            )
            .build();
        var duplicated = apiDuplicateService.duplicate(executionContext, source, options);
        // The path is read back from the duplicate rather than taken from the request; the
        // request's path is used only when no HTTP listener path is found.
        return new DuplicatedApi(duplicated.getId(), resolveContextPath(duplicated, contextPath));
    }

    /**
     * The first HTTP listener path the duplicate serves, without its trailing slash; the requested path when
     * the duplicate serves none.
     */
    private static String resolveContextPath(ApiEntity duplicated, String fallback) {
        // A null listener list falls back at once; non-HTTP listeners and null paths are skipped,
        // so listeners of TCP then HTTP with "/orders/" give "/orders".
        if (duplicated.getListeners() == null) {
            return fallback;
        }
        return duplicated
            .getListeners()
            .stream()
            .filter(HttpListener.class::isInstance)
            .map(HttpListener.class::cast)
            .map(HttpListener::getPaths)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .map(Path::getPath)
            .filter(Objects::nonNull)
            .findFirst()
            .map(ClassicExportNodes::withoutTrailingSlash)
            .orElse(fallback);
    }
}
