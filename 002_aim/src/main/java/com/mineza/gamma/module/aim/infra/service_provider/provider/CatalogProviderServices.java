/*
 * Maps each catalog template to a CatalogService built from its id, request format and default
 * base URL, keeping the supplier's order. The supplier is invoked on every services() call, so
 * each call reflects whatever templates it currently returns.
 */
package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.mineza.gamma.module.aim.catalog.imports.SourceIntegrationTemplate;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderServiceCatalogPort;

import java.util.List;
import java.util.function.Supplier;

/**
 * The catalog's templates as the provider service list, read from the supplier on
 * every call.
 */
public class CatalogProviderServices implements ProviderServiceCatalogPort {

    private final Supplier<List<SourceIntegrationTemplate>> templates;

    public CatalogProviderServices(Supplier<List<SourceIntegrationTemplate>> templates) {
        this.templates = templates;
    }

    @Override
    public List<CatalogService> services() {
        // Gives one entry per template, with no merging by id, in an unmodifiable list.
        return templates.get().stream()
                .map(template -> new CatalogService(
                        template.id(), template.requestFormat(), template.defaultBaseUrl()))
                .toList();
    }
}
