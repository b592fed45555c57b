/*
 * Builds one page of the models tab by loading the viewer's providers and the entire catalog of
 * the environment into memory, then letting ModelListing merge, filter and page them. The
 * requested page and size apply only to that merged result. The repository is always read in fixed
 * batches, whatever page was asked for.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.domain_service.ModelListing;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.ModelListCriteria;
import com.mineza.gamma.module.aim.core.model.model.ModelListEntry;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.UseCase;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Lists the entries of the unified models tab: every provider in the environment
 * visible to the viewer plus every catalog {@link Model}, merged, filtered and
 * paged by {@link ModelListing}.
 */
@UseCase
@AllArgsConstructor
public class ListAllModelsUseCase {

    /**
     * Batch size for reading the catalog. A larger value means fewer repository calls per request
     * but bigger pages held at once.
     */
    private static final int CATALOG_PAGE_SIZE = 500;

    private final ProviderRepository providerRepository;
    private final ModelRepository modelRepository;

    public record Input(
        String environmentId,
        ProviderViewer viewer,
        ModelListing.Criteria criteria,
        int page,
        int perPage
    ) {}

    public record Output(List<ModelListEntry> models, long totalElements) {}

    public Output execute(Input input) {
        List<Provider> providers = providerRepository.findAllByEnvironment(input.environmentId(), input.viewer());
        List<Model> catalogModels = catalogModels(input.environmentId());
        ModelListing.Page page = ModelListing.list(providers, catalogModels, input.criteria(), input.page(), input.perPage());
        return new Output(page.content(), page.totalElements());
    }

    // Reads the whole catalog page by page until a short page or the reported total is reached.
    private List<Model> catalogModels(String environmentId) {
        List<Model> all = new ArrayList<>();
        // Repository pages are requested starting at 1 here.
        int pageNumber = 1;
        while (true) {
            ModelRepository.ModelPage page = modelRepository.list(
                environmentId,
                ModelListCriteria.all(),
                pageNumber,
                CATALOG_PAGE_SIZE
            );
            all.addAll(page.content());
            // With 1200 models, the pages return 500, 500 and 200, and the short third page ends
            // the loop with 1200 entries. With exactly 1000, the second page already brings the
            // count up to the total, so no empty third page is requested. An empty catalog returns
            // after the first call.
            if (page.content().size() < CATALOG_PAGE_SIZE || all.size() >= page.totalElements()) {
                return all;
            }
            pageNumber++;
        }
    }
}
