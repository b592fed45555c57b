/*
 * Port for storing and reading catalog models. Lookups and listings are scoped to an environment,
 * while saving takes the whole model and deletion takes only its id.
 */
package com.mineza.gamma.module.aim.core.model.port.repository;

import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.ModelListCriteria;

import java.util.List;
import java.util.Optional;

public interface ModelRepository {
    Optional<Model> findById(String environmentId, String id);

    ModelPage list(String environmentId, ModelListCriteria criteria, int page, int perPage);

    List<String> providers(String environmentId);

    Model save(Model model);

    boolean deleteById(String id);

    record ModelPage(List<Model> content, int pageNumber, int pageElements, long totalElements) {}
}
