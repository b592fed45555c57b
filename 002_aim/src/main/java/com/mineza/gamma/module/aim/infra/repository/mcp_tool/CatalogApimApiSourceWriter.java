/*
 * Gives back the id and kind of the apim.api catalog source for an API, looked up by environment
 * and API id. A found source is reused as is unless its stored API name differs, in which case a
 * copy carrying the new name is saved. When no source exists a new one is built and saved. Only
 * the name is refreshed: an existing source keeps its stored configuration even when a different
 * one is passed in.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp_tool;

import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ApimApiSourceWriter;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Backs {@link ApimApiSourceWriter} with the unified {@link CatalogSourceRepository}.
 * Resolves or creates the parent {@code apim.api} {@link com.mineza.gamma.module.aim.catalog.model.CatalogSource}
 * for an API id. An existing source for the API is reused, with its API name refreshed
 * when it changed; otherwise a fresh {@code apim.api} source is created.
 */
@Component
@RequiredArgsConstructor
public class CatalogApimApiSourceWriter implements ApimApiSourceWriter {

    private final CatalogSourceRepository catalogSourceRepository;

    @Override
    public ApimApiSource resolveOrCreate(String environmentId, String organizationId,
                                         String apiId, String apiName,
                                         @Nullable String configuration) {
        var source = catalogSourceRepository.findApimApiByApiId(environmentId, apiId)
                .map(existing -> {
                    // The refresh runs only when the definition is an ApimApiSourceDef;
                    // Objects.equals also covers null names, so null versus "Orders" counts as a
                    // change while null versus null does not.
                    if (existing.definition() instanceof ApimApiSourceDef def
                            && !Objects.equals(apiName, def.apiName())) {
                        // Id, kind, environment, organization, creation date and stored
                        // configuration are carried over; only the modification time and API name
                        // change.
                        var refreshed = new CatalogSource(
                                existing.id(),
                                existing.sourceKind(),
                                existing.environmentId(),
                                existing.organizationId(),
                                existing.creationDate(),
                                Instant.now(),
                                new ApimApiSourceDef(def.apiId(), apiName, def.configuration()));
                        // The saved instance is returned, so its id feeds the result below.
                        return catalogSourceRepository.save(refreshed);
                    }
                    // An unchanged name, or a definition of another type, means no write at all.
                    return existing;
                })
                .orElseGet(() -> createApimApiSource(apiId, apiName, configuration, environmentId, organizationId));

        return new ApimApiSource(source.id().toString(), source.sourceKind());
    }

    private CatalogSource createApimApiSource(String apiId, String apiName, @Nullable String configuration,
                                              String envId, String orgId) {
        // One Instant is used for both timestamps, so a new source starts with equal creation and
        // modification dates.
        Instant now = Instant.now();
        var source = new CatalogSource(
                UUID.randomUUID(),
                "apim.api",
                envId,
                orgId,
                now,
                now,
                new ApimApiSourceDef(apiId, apiName, configuration));
        return catalogSourceRepository.save(source);
    }
}
