package com.mineza.gamma.module.aim.catalog.imports;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.net.http.HttpClient;
import java.util.List;

/**
 * Loads the model price lists, a JSON array, from the remote registry or the bundled resource.
 */
public class ModelPriceListsLoader extends RegistryFileLoader<ModelPriceList> {

    private static final String BUNDLED_RESOURCE = "/catalog-integrations/model-price-lists.json";

    public ModelPriceListsLoader(boolean enabled, String baseUrl) {
        this(enabled, baseUrl, RegistryFileLoader.defaultHttpClient());
    }

    ModelPriceListsLoader(boolean enabled, String baseUrl, HttpClient httpClient) {
        super("model price lists", BUNDLED_RESOURCE, enabled, baseUrl, httpClient);
    }

    @Override
    protected List<ModelPriceList> parse(byte[] bytes) throws IOException {
        // A JSON null document makes readValue return null, so it is rejected here rather than
        // failing later.
        List<ModelPriceList> read = MAPPER.readValue(bytes, new TypeReference<List<ModelPriceList>>() {});
        if (read == null) {
            throw new IOException("model price lists is not a list");
        }
        // Drop lists without an id, keep only each list's usable models, and drop lists left
        // with no usable model.
        List<ModelPriceList> kept = read.stream()
            .filter(list -> list != null && isPresent(list.id()))
            .map(list -> new ModelPriceList(
                list.id(), list.name(), list.description(), list.pricingAsOf(),
                usableModels(list.models())))
            .filter(list -> !list.models().isEmpty())
            .toList();
        // The number of lists before filtering is passed on together with the lists that survived
        // it.
        return requireUsable(read.size(), kept);
    }
}
