/*
 * Builds an A2A Proxy import preview from an envelope downloaded from a URL. The download goes
 * through the URL fetcher, scoped by the execution context's organization. The resulting JSON goes
 * to either the import or the update domain service, and the preview comes back wrapped in Output.
 * When an update target is given, visibility is checked before the download, so a target the
 * caller cannot see triggers no fetch.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyImportPreview;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateImportTarget;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Unified URL preview: fetches the envelope from the given URL, then
 * routes to import preview (no target) or update preview (target =
 * existing A2A Proxy).
 */
@UseCase
@RequiredArgsConstructor
public class PreviewA2aProxyImportFromUrlUseCase {

    private final A2aProxyImportDomainService importDomainService;
    private final A2aProxyImportUpdateDomainService updateDomainService;
    /**
     * Used only in the update branch; a false answer is reported as not found rather than as
     * forbidden.
     */
    private final A2aProxyLookupDomainService lookupService;
    private final DeployableDefinitionUrlFetchDomainService urlFetcher;

    public Output execute(Input input) {
        UpdateImportTarget target = input.updateOf();
        // A null target means a fresh import, so no visibility check applies and only the fetched
        // JSON is needed.
        if (target == null) {
            String json = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
            return new Output(importDomainService.preview(json));
        }
        if (!lookupService.isVisible(
            input.executionContext(),
            target.isAdmin(),
            target.userId(),
            target.apiId()
        )) {
            // Hidden and absent proxies raise the same exception, so a caller cannot tell a proxy
            // they may not see from one that does not exist.
            throw new A2aProxyNotFoundException(target.apiId());
        }
        // Reached only after the visibility check passes; the JSON is then previewed against the
        // target's API id within the same execution context.
        String json = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        return new Output(updateDomainService.preview(target.apiId(), json, input.executionContext()));
    }

    /**
     * updateOf acts as the mode switch: null selects the import preview, and non-null selects the
     * update preview of target.apiId().
     */
    public record Input(ExecutionContext executionContext, String url, @Nullable UpdateImportTarget updateOf) {}

    public record Output(A2aProxyImportPreview preview) {}
}
